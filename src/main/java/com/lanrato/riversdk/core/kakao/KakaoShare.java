/*
 * Runs a chained, callback-driven Kakao share. First it checks that the local image exists and can
 * be opened, then it builds a request Bundle from role data, config and login account. Next it
 * fetches server time to get a clock offset, uploads the image through the social client, asks the
 * game server for share content, shares the link and finally asks for a reward. Each step starts
 * the next one only from its success callback, and the same Bundle carries "difference" and
 * "token" from step to step. setup must run first, because appHost, secretKey and shareClient come
 * only from it.
 */
package com.lanrato.riversdk.core.kakao;

import android.app.Activity;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtil;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.callback.RequestCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.facebook.share.BaseShareHandler;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.model.SDKInformation;
import com.lanrato.riversdk.core.model.UserInformation;
import com.lanrato.riversdk.core.net.RequestManager;
import com.lanrato.riversdk.core.social.callback.SocialCallback;
import com.lanrato.riversdk.core.social.client.SocialShareClient;
import com.lanrato.riversdk.core.social.model.ShareLinkContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

import org.json.JSONObject;

/**
 *  游戏底层代码在此进行网络请求
 */
public class KakaoShare extends BaseShareHandler {

    public static final String KAKAO_TAG = "KakaoShare";

    /**
     * Assigned in setup; both the image upload and the link share go through this client.
     */
    private SocialShareClient shareClient;

    // 分享参数 配置
    public static final String SOCIAL_APP_HOST_KEY = "SOCIAL_APP_HOST";
    /**
     * Bundle keys that setup reads; both values must be non-empty, or setup throws.
     */
    public static final String SECRETKEY_KEY = "SECRETKEY";

    /**
     * Server URLs are formed by plain concatenation such as appHost + "common/time", with no
     * separator added, so this value must already end with the path separator.
     */
    private String appHost;// 接口地址
    /**
     * Passed to requestServerTime and to getSign for both signed game-server requests.
     */
    private String secretKey;// 密钥

    // 分享图片的地址
    private String imagePath;

    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully built instance.
     */
    private static volatile KakaoShare instance = null;

    private KakaoShare(){
    }

    /**
     * Uses double-checked locking: the second null check inside the lock stops two threads that
     * both saw null from each creating an instance.
     */
    public static KakaoShare getInstance() {
        if (instance == null) {
            synchronized (KakaoShare.class) {
                if (instance == null) {
                    instance = new KakaoShare();
                }
            }
        }
        return instance;
    }

    /**
     * 读取kakao相关的配置：SOCIAL_APP_HOST 和 SECRETKEY
     * @param bundle
     */
    public void setup(Bundle bundle){
        appHost = bundle.getString(SOCIAL_APP_HOST_KEY);
        secretKey = bundle.getString(SECRETKEY_KEY);

        PlatformInfo.getInstance();
        // shareClient is assigned before the emptiness check below, so it stays set even when
        // setup throws.
        shareClient = new SocialShareClient().withPlatform(PlatformInfo.Platform.KAKAO);

        if(StringUtil.isEmpty(appHost) || StringUtil.isEmpty(secretKey)){
            throw new IllegalArgumentException("params is null!");
        }
    }


    /**
     * Asynchronous: the final outcome arrives only through callback.onFinished, with 1 for a
     * rewarded share, 0 for failure, -1 for user cancel and 10001 for a network error. The two
     * early file checks call callback directly, so callback must not be null here.
     */
    public void shareWithImage(final Activity activity, String achievementId, String serverId, String roleId, String roleName, final String imagePath, final ShareCallback callback){
        // 检测文件是否存在
        File checkFile = new File(imagePath);
        // A missing file ends the flow with result 0 and a localized message.
        if(!checkFile.exists()){
            LogHelper.e(KAKAO_TAG,"kakaoShareWithImage "+imagePath+" is not exists!");
            callback.onFinished(0,activity.getString(ResourceUtils.getStringId(activity,"r1_sdk_file_not_exists")));
            return;
        }
        // 检测文件是否可读
        FileInputStream inStream = null;
        // The stream is opened only to probe that the file is readable and is closed at once in
        // finally. inStream stays null only when the constructor threw, and the check below tests
        // exactly that.
        try {
            inStream = new FileInputStream(checkFile);
        } catch (FileNotFoundException e) {
            callback.onFinished(0,e.getMessage());
        }finally {
            if(inStream != null){
                try {
                    inStream.close();
                }catch (Exception e){

                }
            }
        }
        // The failure was already reported with result 0 in the catch block above.
        if(inStream == null){
            return;
        }

        String appId = SDKInformation.getInstance().getConfig().getStringData("FACEBOOK_APP_ID");
        String gameId = SDKInformation.getInstance().getConfig().getStringData("PRODUCTID");
        String loginAccount =UserInformation.getInstance().getLoginAccount();

        // Local time in seconds. The signed requests later put a server-adjusted value under the
        // same "timestamp" key.
        long timestamp = System.currentTimeMillis() / 1000L;
        Bundle bundle = new Bundle();
        bundle.putString("achievementId", achievementId);
        bundle.putString("serverId", serverId);
        bundle.putString("roleId", roleId);
        bundle.putString("roleName", roleName);
        bundle.putString("appId", appId);
        bundle.putString("gameId", gameId);
        bundle.putString("timestamp", String.valueOf(timestamp));
        bundle.putString("loginAccount", loginAccount);
        // 将图片保存
        this.imagePath = imagePath;
        // 同步服务器时间
        requestServerTimeDiff(activity,bundle,callback);
    }

    /**
     * 请求当前服务器的时间，确保本次请求的时间是正确
     * @param activity
     */
    private void requestServerTimeDiff(final Activity activity,final Bundle bundle,final ShareCallback callback){
        String url = appHost+"common/time";
        // serverTime is compared with a seconds value, so it is treated as seconds. If the server
        // says 1000 and the local clock reads 990, diff is 10.
        requestServerTime(activity,url,secretKey,bundle,new ResultCallback<Long>() {
            @Override
            public void onSuccess(int code, Long serverTime) {
                long currentTime = System.currentTimeMillis()/1000L;
                long diff = serverTime - currentTime;
                LogHelper.i(KAKAO_TAG,"requestServerTimestamp callbackSuccess serverTime:"+serverTime+" difference:"+diff);
                // 记录与服务器的时间差，后续请求使用
                bundle.putLong("difference",diff);
                // The path comes from the field that shareWithImage set, not from a parameter.
                uploadImage(activity, imagePath,bundle,callback);
            }

            @Override
            public void onFailure(int errCode, String message) {
                // Server-time failures pass their own code and message straight through to the
                // game.
                notifyFinished(errCode,message,callback);
            }

            @Override
            public void onError(int code, String data) {
                notifyFinished(code,data,callback);
            }
        });
    }

    /**
     * 上传分享图片
     */
    private void uploadImage(final Activity activity, final String imagePath, final Bundle bundle, final ShareCallback callback){
        LogHelper.i(KAKAO_TAG, "uploadImage");

        shareClient.uploadImage(activity,imagePath,new SocialCallback<Bundle>(){

            @Override
            public void onSuccess(Bundle result) {
                // This URL becomes the share's imageUrl in handleKakaoContent.
                String resourceUrl = result.getString("RESOURCE_URL");
                //继续向游戏服发起
                requestKakaoContent(activity,resourceUrl,bundle,callback);
            }

            @Override
            public void onFailure(int code, String message) {
                // The SDK's failure code is discarded, and the game always sees result 0.
                notifyFinished(0, message,callback);
            }

            @Override
            public void onCancel() {
                notifyFinished(-1, "user cancel!",callback);
            }

            @Override
            public void onError(int code, String message,Map<String,Object> data) {
                // Error details and the data map are dropped; errors are reported the same way as
                // failures.
                onFailure(code,message);
            }
        });
    }

    /**
     * 向游戏服发起请求，获取kakao服所需的参数
     * @param activity
     * @param resourceUrl
     * @param bundle
     * @param kakaoCallback
     */
    private void requestKakaoContent(final Activity activity, final String resourceUrl, final Bundle bundle, final ShareCallback kakaoCallback){
        // 请求参数
        RequestEntity parameters = new RequestEntity(bundle);
        String url = appHost + "ingame/get_kakao_content";
        // Adds the stored offset to current local seconds. With local 990 and difference 10, the
        // signed timestamp is 1000.
        long current = System.currentTimeMillis() / 1000L + bundle.getLong("difference");
        parameters.put("timestamp", String.valueOf(current));
        // The signature is computed after the corrected timestamp is set and before "sign" is
        // added, so it covers the timestamp but not itself.
        String sign = getSign(parameters, secretKey);
        parameters.put("sign", sign);

        RequestManager.getInstance().request(activity, url, parameters, true, new RequestCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject json) {
                handleKakaoContent(activity,resourceUrl, bundle, json,kakaoCallback);
            }

            @Override
            public void callbackError(String errorMsg) {
                // errorMsg is ignored; the game gets code 10001 with a localized network-error
                // string.
                notifyFinished(10001, activity.getString(ResourceUtils.getStringId(activity, "r1_network_error")),kakaoCallback);
            }
        });
    }

    /**
     *
     * @param activity
     * @param bundle
     * @param json
     * @param kakaoCallback
     */
    private void handleKakaoContent(final Activity activity, String resourceUrl, final Bundle bundle, JSONObject json, final ShareCallback kakaoCallback){
        if(json == null){
            notifyFinished(0, "server error!",kakaoCallback);
            return;
        }
        // optInt returns 0 when "result" is missing, so a response without it counts as a failure.
        int result = json.optInt("result");
        if(1 == result){
            JSONObject dataJson = json.optJSONObject("data");
            if(dataJson != null){
                // 服务器返回的内容
                String title = dataJson.optString("TITLE");
                String link = dataJson.optString("LINK");
                String thumb = dataJson.optString("THUMB");
                String description = dataJson.optString("DESCRIPTION");
                String token = dataJson.optString("TOKEN");
                // Stored in the shared bundle so that requestKakaoReward, which builds its
                // parameters from this bundle, can send it.
                bundle.putString("token",token);
                // 构建分享内容，进行分享
                ShareLinkContent linkContent = new ShareLinkContent();
                linkContent.title = title;
                // The large image is the uploaded resource; the thumbnail URL comes from the
                // server.
                linkContent.imageUrl = resourceUrl;
                linkContent.link = link;
                linkContent.thumbUrl = thumb;
                linkContent.description = description;

                shareLinkContent(activity,linkContent,bundle,kakaoCallback);
            }else{
                // 报错
                notifyFinished(0,"server error!",kakaoCallback);
            }
        }else{
            String msg = json.optString("msg");
            notifyFinished(0,msg,kakaoCallback);
        }
    }

    /**
     * 根据kakao服返回的参数，进行分享网页的处理
     * @param shareLinkContent
     */
    private void shareLinkContent(final Activity activity, ShareLinkContent shareLinkContent, final Bundle bundle, final ShareCallback callback){
        if(shareClient != null){
            shareClient.shareLink(activity, shareLinkContent, new SocialCallback<Bundle>(){

                @Override
                public void onSuccess(Bundle result) {
                    // 向游戏服请求奖励
                    requestKakaoReward(activity,bundle,callback);
                }

                @Override
                public void onCancel() {
                    notifyFinished(-1, "user cancel!",callback);
                }

                @Override
                public void onFailure(int code, String message) {
                    notifyFinished(0, message,callback);
                }

                @Override
                public void onError(int code, String message,Map<String,Object> data) {
                    onFailure(code,message);
                }
            });
        }
    }

    /**
     * 向服务器请求奖励
     * @param activity
     * @param bundle
     */
    private void requestKakaoReward(final Activity activity, Bundle bundle, final ShareCallback callback){
        // 请求参数
        RequestEntity parameters = new RequestEntity(bundle);
        // Signed the same way as the content request, with a fresh server-adjusted timestamp.
        String url = appHost + "ingame/get_kakao_reward";
        long current = System.currentTimeMillis() / 1000L + bundle.getLong("difference");
        parameters.put("timestamp", String.valueOf(current));
        String sign = getSign(parameters, secretKey);
        parameters.put("sign", sign);
        // 请求网络
        RequestManager.getInstance().request(activity, url, parameters, true, new RequestCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject json) {
                handleRewardResult(json,callback);
            }

            @Override
            public void callbackError(String errorMsg) {
                notifyFinished(10001, activity.getString(ResourceUtils.getStringId(activity, "r1_network_error")),callback);
            }
        });
    }

    /**
     * 考虑返回数据的结果处理
     * @param json
     * @param callback
     */
    private void handleRewardResult(JSONObject json, final ShareCallback callback){
        // Only result 1 is passed on as success; any other value, missing included, becomes 0.
        // Both cases forward the server's msg.
        if(json == null){
            notifyFinished(0, "server error!",callback);
            return;
        }

        String msg = json.optString("msg");
        int result = json.optInt("result");
        if (1 == result) {
            notifyFinished(1, msg,callback);
        }else{
            notifyFinished(0, msg,callback);
        }
    }

    /**
     * The single exit for every asynchronous step; a null callback is skipped.
     */
    private void notifyFinished(int result, String message, ShareCallback callback){
        if(callback != null){
            callback.onFinished(result,message);
        }
    }

    /**
     * 分享回调，在这里回调结果给游戏
     */
    public interface ShareCallback{
        /**
         * result values used by KakaoShare are 1, 0, -1 and 10001.
         */
        void onFinished(int result, String msg);
    }
}
