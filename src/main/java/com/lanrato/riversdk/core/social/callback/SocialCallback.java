/*
 * Outcome of a social platform action: success with a result, failure with a code, cancellation by
 * the user, or error with extra data.
 */
package com.lanrato.riversdk.core.social.callback;

import java.util.Map;

/**
 * 社交平台操作回调
 */
public interface SocialCallback<T> {

    void onSuccess(T result);

    void onFailure(int code, String message);

    void onCancel();

    void onError(int code, String message, Map<String, Object> data);
}
