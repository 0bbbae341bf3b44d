/*
 * Null-safe emptiness test for strings, where a single space still counts as non-empty.
 */
package com.lanrato.riversdk.common.utils;

public class StringUtil {

    /**
     * null或者空字符串
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
