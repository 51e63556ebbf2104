package com.dh.platform.entities;

/**
 * A login verified by the SDK server: the SDK account and its session token.
 */
public class DHPlatformLoginResult {
    public String accountid;
    public String token;
}
