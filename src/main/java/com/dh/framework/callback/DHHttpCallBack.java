package com.dh.framework.callback;

/**
 * Answer of one request made through DHHttpUtils, delivered on the main thread.
 */
public interface DHHttpCallBack<T> {
    void onSuccess(T t);

    void onFailure(Throwable t, int errorNo, String strMsg);
}
