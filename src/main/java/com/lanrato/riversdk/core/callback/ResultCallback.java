/*
 * Game-facing result, where success carries a code and data, and failure and error carry a code
 * and a message.
 */
package com.lanrato.riversdk.core.callback;

/**
 * 返回给游戏的结果回调
 */
public interface ResultCallback<T> {

    void onSuccess(int code, T data);

    void onFailure(int errCode, String message);

    void onError(int code, String data);
}
