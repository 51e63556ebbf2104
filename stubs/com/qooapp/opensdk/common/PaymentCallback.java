/*
 * Stand-in for the QooApp SDK's purchase callback type (outside code this build cannot have); see
 * com.qooapp.opensdk.QooAppOpenSDK.
 */
package com.qooapp.opensdk.common;

public interface PaymentCallback {
    void onComplete(String json);

    void onError(String msg);

    void onCancel();
}
