/*
 * Resolves a string resource id from its name at run time, returning 0 when the package has no
 * such string.
 */
package com.lanrato.riversdk.common.utils;

import android.content.Context;

public class ResourceUtils {

    /**
     * 根据名称获取应用包内的字符串资源id
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
