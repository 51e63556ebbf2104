package com.dh;

/**
 * Root of the SDK's constant holders; each plug-in extends it with its own codes.
 */
public class DHSDKConst {
}
