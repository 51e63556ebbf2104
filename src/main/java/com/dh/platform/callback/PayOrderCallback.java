/*
 * Receives the order from DHSDKCfg.requestOrder, already saved locally, or a failure code and
 * message.
 */
package com.dh.platform.callback;

import com.dh.platform.entities.DHTransData;

public interface PayOrderCallback {
    void onResult(DHTransData dhTransData);

    void onFailed(int errorNo, String strMsg);
}
