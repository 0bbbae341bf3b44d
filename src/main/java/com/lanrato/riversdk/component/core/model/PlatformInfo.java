/*
 * Holds one shared instance and an enum of supported social platforms, each carrying the package
 * name of the platform's app so share intents can target it.
 */
package com.lanrato.riversdk.component.core.model;

/**
 * 社交平台信息
 */
public class PlatformInfo {

    private static final PlatformInfo instance = new PlatformInfo();

    private PlatformInfo() {
    }

    public static PlatformInfo getInstance() {
        return instance;
    }

    public enum Platform {
        KAKAO("com.kakao.talk");

        /**
         * 平台应用的包名
         */
        public final String packageName;

        Platform(String packageName) {
            this.packageName = packageName;
        }
    }
}
