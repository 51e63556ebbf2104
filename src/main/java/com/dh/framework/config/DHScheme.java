package com.dh.framework.config;

/**
 * Root of the config key holders; each plug-in extends it with the keys it reads.
 */
public class DHScheme {
}
