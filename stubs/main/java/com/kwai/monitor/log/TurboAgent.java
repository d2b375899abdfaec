package com.kwai.monitor.log;

import android.app.Activity;

/**
 * STAND-IN for the kuaishou ad-tracking SDK, which is not rebuilt: it prints each call and its
 * values.
 */
public class TurboAgent {

    public static void init(TurboConfig config) {
        System.out.println("[kuaishou stand-in] init " + config);
    }

    public static void onPageResume(Activity activity) {
        System.out.println("[kuaishou stand-in] pageResume " + activity);
    }

    public static void onPagePause(Activity activity) {
        System.out.println("[kuaishou stand-in] pagePause " + activity);
    }

    public static void onAppActive() {
        System.out.println("[kuaishou stand-in] appActive");
    }

    public static void onRegister() {
        System.out.println("[kuaishou stand-in] register");
    }

    public static void onPay(int amount) {
        System.out.println("[kuaishou stand-in] pay amount=" + amount);
    }
}
