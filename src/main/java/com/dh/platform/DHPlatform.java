package com.dh.platform;

/**
 * Entry to the platform services that every channel shares.
 */
public class DHPlatform {
    private static final DHPlatform INSTANCE = new DHPlatform();
    private final DHSDKCfg sdkCfg = new DHSDKCfg();

    public static DHPlatform getInstance() {
        return INSTANCE;
    }

    /** The SDK server client. */
    public DHSDKCfg getSDKCfg() {
        return sdkCfg;
    }
}
