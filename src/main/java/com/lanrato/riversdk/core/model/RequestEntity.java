/*
 * Request parameters copied from a Bundle into a map of strings sorted by key.
 */
package com.lanrato.riversdk.core.model;

import android.os.Bundle;

import java.util.TreeMap;

/**
 * 请求参数，按key排序
 */
public class RequestEntity extends TreeMap<String, String> {

    public RequestEntity(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null) {
                // Null values are skipped, and every other value becomes text through
                // String.valueOf, so an int 7 is stored as "7".
                put(key, String.valueOf(value));
            }
        }
    }
}
