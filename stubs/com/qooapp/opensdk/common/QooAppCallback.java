/*
 * Stand-in for the QooApp SDK's callback type (outside code this build cannot have); see
 * com.qooapp.opensdk.QooAppOpenSDK.
 */
package com.qooapp.opensdk.common;

public interface QooAppCallback {
    void onSuccess(String json);

    void onError(String msg);
}
