/*
 * Drives the example game through the SDK's whole flow by chaining callbacks. onCreate registers
 * the listeners and calls init. After that, each successful answer starts the next step: init
 * leads to login; login leads to checkLogin, getTokenInfo and the role report; the report leads to
 * pay; pay leads to logout; logout leads to quit. The uid field is set from the login answer and
 * reused by the report and the order, and onResume and onPause pass the activity on to the SDK.
 */
package com.wk.example;

import android.app.Activity;
import android.os.Bundle;

import com.wk.sdk.core.WkSdk;
import com.wk.sdk.entity.WkPayRequest;
import com.wk.sdk.entity.WkReportDataRequest;
import com.wk.sdk.listener.WkListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The example game's main screen. It does the host's part: sets the listeners, inits the SDK and,
 * as each step answers, goes on with login, checkLogin, getTokenInfo, report, pay, logout and
 * quit. Every listener prints its flag (0 failed, 1 success, 2 cancel) and map.
 */
public class ExampleActivity extends Activity {

    /**
     * Sent to init as the appid config value.
     */
    public static final String APP_ID = "10001";
    /**
     * Empty until login succeeds, then "uid-" plus the token from the login answer, e.g. token tk1
     * gives uid-tk1; both afterLogin and pay read it.
     */
    private String uid = "";

    /**
     * Returns a listener that prints the answer under the given name, runs onSuccess only on flag
     * 1 and onCancel only on flag 2; a failure (0) or a null Runnable ends the chain there.
     */
    private WkListener printing(final String name, final Runnable onSuccess, final Runnable onCancel) {
        return new WkListener() {
            @Override
            protected void postDone(int flag, Map map) {
                System.out.println("[example] " + name + " flag=" + flag + " " + map);
                if (flag == 1 && onSuccess != null) {
                    onSuccess.run();
                } else if (flag == 2 && onCancel != null) {
                    onCancel.run();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("[example] sdk version " + WkSdk.getSdkVersion());
        WkSdk.setInitListener(printing("init", new Runnable() {
            @Override
            public void run() {
                WkSdk.login(ExampleActivity.this);
            }
        }, null));
        // Login has its own listener rather than printing() because it must store uid before
        // afterLogin uses it.
        WkSdk.setLoginListener(new WkListener() {
            @Override
            protected void postDone(int flag, Map map) {
                System.out.println("[example] login flag=" + flag + " " + map);
                // Only a successful login continues; a cancel or failure leaves the game waiting.
                if (flag == 1) {
                    uid = "uid-" + map.get("token");
                    afterLogin();
                }
            }
        });
        WkSdk.setLogoutListener(printing("logout", new Runnable() {
            @Override
            public void run() {
                WkSdk.quit(ExampleActivity.this);
            }
        }, null));
        WkSdk.setQuitListener(printing("quit", null, null));

        // The listeners above are all set before init, so every step of the chain has a listener
        // in place when the SDK answers.
        Map<String, Object> config = new HashMap<>();
        config.put("appid", APP_ID);
        config.put("loginCloseBtn", true);
        config.put("screenHorizontal", true);
        WkSdk.init(this, config);
    }

    private void afterLogin() {
        // These two only print; the chain goes on through the report listener.
        WkSdk.checkLogin(printing("checkLogin", null, null));
        WkSdk.getTokenInfo(printing("tokenInfo", null, null));
        WkReportDataRequest report = new WkReportDataRequest.CreateReq()
                .setUid(uid).setRoleId("r1").setRoleName("勇者").setRoleLevel("10").setServerId("s1").commit();
        WkSdk.setReportDataListener(report, printing("report", new Runnable() {
            @Override
            public void run() {
                pay();
            }
        }, null));
    }

    private void pay() {
        // The cpOrderId carries the current time in milliseconds, so each run sends a different
        // order id.
        WkPayRequest order = new WkPayRequest.CreateReq()
                .setUid(uid).setCpOrderId("order-" + System.currentTimeMillis()).setGoodsId("g1")
                .setGoodsName("60 钻石").setMoney("6.00").setRoleId("r1").setServerId("s1").commit();
        // the pay page stays open after its result; the game goes on once it is closed
        Runnable logout = new Runnable() {
            @Override
            public void run() {
                WkSdk.logout();
            }
        };
        // Success and cancel both lead to logout, so the flow ends the same way whether or not the
        // purchase went through; a failed payment (flag 0) stops the chain.
        WkSdk.setPayListener(order, printing("pay", logout, logout));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hands the resumed activity to the SDK so it works with the screen now in front.
        WkSdk.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WkSdk.onPause(this);
    }
}
