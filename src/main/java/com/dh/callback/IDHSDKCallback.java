package com.dh.callback;

/**
 * Results from every plug-in reach the game here: type names the call, status is 0 for success.
 */
public interface IDHSDKCallback {
    void onDHSDKResult(int type, int status, String msg);
}
