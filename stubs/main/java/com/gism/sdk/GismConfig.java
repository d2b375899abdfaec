/*
 * Collects the values only so GismSDK.init can print them.
 */
package com.gism.sdk;

import android.app.Application;

/**
 * STAND-IN for the uc ad-tracking SDK's init settings (see GismSDK).
 */
public class GismConfig {

    private String appId;
    private String appName;
    private String appChannel;

    public static Builder newBuilder(Application application) {
        return new Builder();
    }

    @Override
    public String toString() {
        return "appID=" + appId + " appName=" + appName + " appChannel=" + appChannel;
    }

    public static class Builder {
        private final GismConfig config = new GismConfig();

        public Builder appID(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            config.appName = appName;
            return this;
        }

        public Builder appChannel(String appChannel) {
            config.appChannel = appChannel;
            return this;
        }

        public GismConfig build() {
            return config;
        }
    }
}
