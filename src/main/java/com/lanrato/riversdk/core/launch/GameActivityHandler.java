/*
 * Base class for a game-activity helper with two jobs. It throttles a storage-permission prompt
 * using a show count and a last-shown time kept in PrefStore. It also handles "open game" intents
 * from notifications. handleIntent saves the intent's String extras as JSON for later, and
 * reportServerCode restores them and hands them to handleBundle. handleNewIntent processes its
 * extras at once. initialize must be called before anything else, because context, storage and
 * gson stay null until then. Subclasses supply the dialog, sharing, send-id handling and bundle
 * processing.
 */
package com.lanrato.riversdk.core.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.prefs.PrefStore;
import com.lanrato.riversdk.core.util.PermissionUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 游戏侧对应的GameActivity处理
 * 例如分享等
 */
public abstract class GameActivityHandler {
    protected final static String TAG = GameActivityHandler.class.getSimpleName();

    /**
     * Intents with any other action are ignored by both handleIntent and handleNewIntent.
     */
    public static final String ACTION_OPEN_GAME = "ACTION_OPEN_GAME_ACTIVITY";
    /**
     * 发送通知的时候，传入的key值
     */
    public static final String SEND_ID_KEY = "SEND_ID";
    public static final String FB_SHARE_TYPE = "fb_share";
    public static final String FB_SOCIAL_TYPE = "fb_social";
    /**
     * 打开浮层
     */
    public static final String OPEN_WINDOW_TYPE = "open_window";
    /**
     * 隐藏浮层
     */
    public static final String HIDE_WINDOW_TYPE = "hide_window";
    public static final String HIDE_LAYER_LABEL = "隐藏浮层";
    public static final String SHOW_LAYER_LABEL = "打开浮层";

    /**
     * 通知打开游戏页面数据类型：webview：跳转游戏内的webview浏览 ; browser:外部浏览器;
     */
    public static final String WEBVIEW_TYPE = "webview";
    public static final String BROWSER_TYPE = "browser";


    protected Context context;
    protected Gson gson;
    protected PrefStore storage;

    protected GameActivityHandler(){

    }

    /**
     * Creates the PrefStore and Gson that every other method uses.
     */
    public void initialize(Context context){
        this.context = context;
        this.storage = new PrefStore();
        this.gson = new Gson();
    }

    /**
     * 判断是否需要显示弹框，如果需要显示，进行弹窗
     */
    public void checkPermissionStatus(){
        LogHelper.d(TAG,"checkPermissionStatusInterGame");
        // Granting resets the count to 0, so if permission is later revoked the prompt shows
        // immediately again.
        if (PermissionUtils.isPermissionGranted(this.context)) {
            storage.setPermissionDialogCount(this.context,0);
        }else {
            // 在这里判断是否要显示弹框,显示后会马上记录显示时间和次数,下次再显示的时候,需要判断时间间隔
            long current = System.currentTimeMillis();
            long lastShowTime = storage.getLastPermissionDialogTime(context);
            int showCount = storage.getPermissionDialogCount(context);
            // Intervals are in milliseconds: 604800000 is 7 × 86,400,000 and 2592000000 is 30 ×
            // 86,400,000. For example, at count 2 with the last prompt 8 days ago, 691,200,000 >
            // 604,800,000, so the prompt shows and the count becomes 3. From count 4 onward,
            // prompts wait 30 days.
            if (showCount == 0) {
                recordPermissionDialogShown();
            }else if (showCount <= 3){ // 1-3的时候，每7天提示一次
                if (current - lastShowTime > 604800000l) { // 一周时长
                    recordPermissionDialogShown();
                }
            }else {
                if (current-lastShowTime > 2592000000l) { // 30天时长
                    recordPermissionDialogShown();
                }
            }
        }
    }

    /**
     * 显示弹窗
     * @param context
     */
    public abstract void showPermissionDialog(Context context);

    /**
     * 分享网页
     * @param activity
     * @param callback 返回最后分享的结果
     */
    public abstract void shareGame(Activity activity, ResultCallback<String> callback);

    /**
     * The dialog is shown first, then the time and the incremented count are persisted. The count
     * is re-read from storage rather than passed in.
     */
    private void recordPermissionDialogShown(){
        showPermissionDialog(context);
        long current = System.currentTimeMillis();
        storage.setLastPermissionDialogTime(context,current);
        int showCount = storage.getPermissionDialogCount(context);
        showCount++;
        storage.setPermissionDialogCount(this.context,showCount);
    }

    /**
     * 处理intent
     * 在onCreate 或者 onNewIntent中
     */
    public void handleIntent(Intent intent){
        LogHelper.d(TAG,"onCreate");
        if (!ACTION_OPEN_GAME.equals(intent.getAction())){
            return;
        }
        Bundle bundle = intent.getExtras();
        if(bundle == null) {
            return;
        }

        // Only String extras are kept; values of other types are logged but dropped before the map
        // is stored as JSON.
        Map<String,String> map = new HashMap<>();
        try {
            Set<String> keys = bundle.keySet();
            for(String key:keys){
                Object obj = bundle.get(key);
                LogHelper.d(TAG,"key:"+key+",value:"+obj);
                if (obj instanceof String) {
                    map.put(key,(String)obj);
                }
            }
            String data = gson.toJson(map);
            Log.d(TAG,"notification data="+data);
            // Overwrites any earlier pending data, so only the latest notification waits for
            // reportServerCode.
            storage.setNotificationData(context,data);
            // 处理推送埋点
            String sendid = bundle.getString(SEND_ID_KEY);
            // Any exception here is caught and printed, so a failure ends the remaining steps
            // without reaching the caller.
            handleSendId(sendid);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 统计码上报
     */
    public void reportServerCode(){
        String data = storage.getNotificationData(context);
        LogHelper.d(TAG,"onReportServerCode:data="+data);
        // An empty value, which is also PrefStore's default, means nothing is pending.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            // 将json数据恢复成Map
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> serverCodeMap = gson.fromJson(data,type);
            // 还原数据
            Bundle bundle = new Bundle();
            Set<String> keys = serverCodeMap.keySet();
            for (String key : keys) {
                // The cast holds because handleIntent stored only String values, which Gson reads
                // back as strings.
                String value = (String)serverCodeMap.get(key);
                bundle.putString(key,value);
            }
            handleBundle(bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 处理新的intent
     */
    public void handleNewIntent(Intent intent){
        // Unlike handleIntent, this does not persist the extras. It processes them directly, and
        // handleBundle then clears any pending stored data.
        LogHelper.d(TAG,"onNewIntent:"+ intent.getAction());
        if (!ACTION_OPEN_GAME.equals(intent.getAction())){
            return;
        }
        // 处理推送埋点
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        String sendid = bundle.getString(SEND_ID_KEY);
        handleSendId(sendid);
        // 及时响应新的intent操作
        handleBundle(bundle);
    }

    /**
     * 处理sendid的逻辑
     * @param sendid
     */
    protected abstract void handleSendId(String sendid);

    /**
     * 处理数据源
     * @param bundle
     */
    protected void handleBundle(Bundle bundle) {
        // Storage is cleared only after processBundle returns; if processBundle throws, the data
        // stays pending for the next reportServerCode.
        if (bundle == null) {
            return;
        }
        processBundle(bundle);
        // 置空后续将不做处理
        storage.setNotificationData(context, "");
    }

    protected abstract void processBundle(Bundle bundle);

}
