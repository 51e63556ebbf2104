/*
 * Receives the outcome of DHSDKCfg.verifyLogin on the main thread: the parsed login, or a code and
 * a message.
 */
package com.dh.platform.callback;

import com.dh.platform.entities.DHPlatformLoginResult;

public interface LoginResultCallback {
    void onResult(DHPlatformLoginResult dhsdkResult);

    void onFailed(int errorNo, String strMsg);
}
