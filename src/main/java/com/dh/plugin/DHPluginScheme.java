package com.dh.plugin;

/**
 * Config key holders shared by the plug-ins, one nested class per plug-in kind.
 */
public class DHPluginScheme {

    public static class Share {
    }
}
