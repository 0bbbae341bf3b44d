/*
 * Base for share handlers that signs request parameters with a secret and fetches the server's
 * timestamp. requestServerTime turns the Bundle into a key-sorted RequestEntity, signs it with
 * getSign, adds the sign field and posts it through RequestManager. The JSON reply reaches the
 * ResultCallback on the main thread, as success with the timestamp, failure with the server's code
 * and message, or error for transport problems.
 */
package com.lanrato.riversdk.core.facebook.share;

import android.app.Activity;
import android.os.Bundle;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.callback.RequestCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.net.RequestManager;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 分享处理的基类：签名和服务器时间
 */
public abstract class BaseShareHandler {

    /**
     * 参数按key排序后以key=value用&连接，末尾加上密钥，取MD5的小写十六进制
     */
    protected String getSign(Map<String, String> params, String secretKey) {
        // Example: for params {b=2, a=1} and secret k, the hashed text is a=1&b=2k. The TreeMap
        // copy orders the keys, so the same parameters always give the same text whatever map type
        // the caller passes.
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        text.append(secretKey);
        try {
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                // %02x pads each byte to two lowercase hex digits, so the sign is always 32
                // characters long.
                sign.append(String.format("%02x", b));
            }
            return sign.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 请求服务器时间（秒）
     */
    protected void requestServerTime(final Activity activity, String url, String secretKey, Bundle bundle, final ResultCallback<Long> callback) {
        RequestEntity params = new RequestEntity(bundle);
        // The sign is computed before it is put, so it covers every other parameter but not
        // itself.
        params.put("sign", getSign(params, secretKey));
        RequestManager.getInstance().request(activity, url, params, true, new RequestCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject json) {
                int result = json.optInt("result");
                JSONObject data = json.optJSONObject("data");
                // Any result other than 1 is a refusal carrying the server's msg, and result 1
                // without a data object is reported as failure with code 0.
                if (result != 1) {
                    callback.onFailure(result, json.optString("msg"));
                } else if (data == null) {
                    callback.onFailure(0, "server error!");
                } else {
                    callback.onSuccess(1, data.optLong("timestamp"));
                }
            }

            @Override
            public void callbackError(String errorMsg) {
                // Transport failures become onError with code 10001 and the localized
                // r1_network_error string, and the original error text is dropped.
                callback.onError(10001, activity.getString(ResourceUtils.getStringId(activity, "r1_network_error")));
            }
        });
    }
}
