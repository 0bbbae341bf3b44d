/*
 * Receives either the parsed response of a network request or an error message.
 */
package com.lanrato.riversdk.core.callback;

/**
 * 网络请求回调
 */
public interface RequestCallback<T> {

    void callbackSuccess(T data);

    void callbackError(String errorMsg);
}
