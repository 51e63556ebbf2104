/*
 * Receives the outcome of DHSDKCfg.verifyOrder on the main thread: the server's verdict, or a code
 * and a message.
 */
package com.dh.platform.callback;

import com.dh.platform.entities.DHPlatformOrderResult;

public interface OrderVerifyCallback {
    void onResult(DHPlatformOrderResult orderResult);

    void onFailed(int errorNo, String strMsg);
}
