package com.dh.platform.entities;

/**
 * The SDK server's verdict on a verified order.
 */
public class DHPlatformOrderResult {
    private String result;

    public String getResult() {
        return result;
    }
}
