/*
 * Prints each event, and only some of its values, instead of reporting it.
 */
package com.bytedance.applog;

/**
 * STAND-IN for the toutiao ad-tracking SDK's game events (see AppLog): prints each event.
 */
public class GameReportHelper {

    public static void onEventLogin(String method, boolean success) {
        System.out.println("[toutiao stand-in] login method=" + method + " success=" + success);
    }

    public static void onEventRegister(String method, boolean success) {
        System.out.println("[toutiao stand-in] register method=" + method + " success=" + success);
    }

    public static void onEventPurchase(String type, String name, String id, int count, String channel,
                                       String currency, boolean success, int amount) {
        System.out.println("[toutiao stand-in] purchase count=" + count + " currency=" + currency
                + " success=" + success + " amount=" + amount);
    }
}
