/*
 * Reports whether the user currently lets this app post notifications, as read from the system
 * NotificationManager.
 */
package com.lanrato.riversdk.core.util;

import android.app.NotificationManager;
import android.content.Context;

public class PermissionUtils {

    /**
     * 是否允许发送通知
     */
    public static boolean isPermissionGranted(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }
}
