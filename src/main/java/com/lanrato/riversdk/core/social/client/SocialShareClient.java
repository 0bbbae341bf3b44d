/*
 * Shares through a social platform in two steps. uploadImage reads a local file, Base64-encodes it
 * and posts it to the platform's upload url taken from the SDK config, returning the hosted image
 * url. shareLink then sends a text intent to the platform's app. withPlatform must be called
 * first, because both methods read the platform field. Upload results reach the callback on the UI
 * thread through RequestManager, while shareLink reports on the calling thread.
 */
package com.lanrato.riversdk.core.social.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.callback.RequestCallback;
import com.lanrato.riversdk.core.model.SDKInformation;
import com.lanrato.riversdk.core.net.RequestManager;
import com.lanrato.riversdk.core.social.callback.SocialCallback;
import com.lanrato.riversdk.core.social.model.ShareLinkContent;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * 社交平台的分享客户端：上传图片到平台的图片服务，通过平台的应用分享
 */
public class SocialShareClient {

    /**
     * Set by withPlatform and null until then.
     */
    private PlatformInfo.Platform platform;

    public SocialShareClient withPlatform(PlatformInfo.Platform platform) {
        this.platform = platform;
        return this;
    }

    /**
     * 图片服务的地址是SDK配置项 平台名_UPLOAD_URL（例如KAKAO_UPLOAD_URL），成功时RESOURCE_URL为图片地址
     */
    public void uploadImage(Activity activity, String path, final SocialCallback<Bundle> callback) {
        Map<String, String> params = new HashMap<>();
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // The whole file is read into one in-memory array before it is encoded.
            byte[] image = new byte[(int) file.length()];
            file.readFully(image);
            // NO_WRAP keeps the Base64 text on a single line, so the form value has no embedded
            // newlines.
            params.put("file", Base64.encodeToString(image, Base64.NO_WRAP));
        } catch (IOException e) {
            // A missing or unreadable file fails at once on the calling thread, with the
            // exception's message and no request sent.
            callback.onFailure(0, e.getMessage());
            return;
        }
        params.put("name", new File(path).getName());
        // name() uses the enum constant's exact spelling rather than its packageName, so the
        // config key is case-sensitive.
        String url = SDKInformation.getInstance().getConfig().getStringData(platform.name() + "_UPLOAD_URL");
        RequestManager.getInstance().request(activity, url, params, true, new RequestCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject json) {
                String resourceUrl = json.optString("url");
                // optString gives an empty string when url is absent, so a reply without a url
                // counts as failure and carries the server's msg.
                if (resourceUrl.isEmpty()) {
                    callback.onFailure(0, json.optString("msg"));
                    return;
                }
                Bundle result = new Bundle();
                result.putString("RESOURCE_URL", resourceUrl);
                callback.onSuccess(result);
            }

            @Override
            public void callbackError(String errorMsg) {
                // Transport errors pass on RequestManager's message unchanged, with code 0.
                callback.onFailure(0, errorMsg);
            }
        });
    }

    /**
     * 打开平台的应用分享标题、描述、图片地址和链接
     */
    public void shareLink(Activity activity, ShareLinkContent content, SocialCallback<Bundle> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // setPackage limits the intent to the platform app, so when that app is missing
        // startActivity throws ActivityNotFoundException instead of offering a chooser.
        intent.setPackage(platform.packageName);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.title);
        // The text has four lines in a fixed order: title, description, image url and link. A null
        // field appears as the word null, and thumbUrl is not used.
        intent.putExtra(Intent.EXTRA_TEXT, content.title + "\n" + content.description + "\n" + content.imageUrl + "\n" + content.link);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callback.onFailure(0, e.getMessage());
            return;
        }
        // Success means only that the app was launched, and it is reported synchronously.
        callback.onSuccess(new Bundle());
    }
}
