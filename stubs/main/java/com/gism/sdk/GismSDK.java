package com.gism.sdk;

import java.util.Map;

/**
 * STAND-IN for the uc (gism) ad-tracking SDK, which is not rebuilt: it prints each call and its
 * values.
 */
public class GismSDK {

    public static void debug() {
        System.out.println("[uc stand-in] debug");
    }

    public static void init(GismConfig config) {
        System.out.println("[uc stand-in] init " + config);
    }

    public static void onLaunchApp() {
        System.out.println("[uc stand-in] launch");
    }

    public static void onEvent(Map<String, Object> event) {
        System.out.println("[uc stand-in] event " + event);
    }

    public static void onExitApp() {
        System.out.println("[uc stand-in] exit");
    }
}
