/*
 * Process-wide holder of the configuration Bundle the game supplies. setConfig replaces the whole
 * Config, and until it is first called every lookup runs against an empty Bundle and returns null.
 */
package com.lanrato.riversdk.core.model;

import android.os.Bundle;

/**
 * SDK的配置信息，由游戏在启动时传入
 */
public class SDKInformation {

    private static final SDKInformation instance = new SDKInformation();

    /**
     * Starting with an empty Config means getConfig never returns null.
     */
    private Config config = new Config(new Bundle());

    private SDKInformation() {
    }

    public static SDKInformation getInstance() {
        return instance;
    }

    public void setConfig(Bundle bundle) {
        config = new Config(bundle);
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {
        private final Bundle data;

        private Config(Bundle data) {
            this.data = data;
        }

        /**
         * 没有配置时返回null
         */
        public String getStringData(String key) {
            return data.getString(key);
        }
    }
}
