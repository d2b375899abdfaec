/*
 * Runs the example game end to end under Robolectric against a local StandInSdkServer, playing
 * both the Android system and the SDK's web pages. run launches ExampleActivity and calls step in
 * a loop; step advances the main looper, starts the services and activities the app asked for and
 * tears down finished screens. Each launched screen goes through playPage, which, by its
 * ACTION_TYPE extra, hands jsbridge URLs straight to the WebView's client as the login, pay or
 * exit page would. The quitHanded flag, set when the exit page answers, lets the loop stop a few
 * turns later.
 */
package com.wk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.wk.sdk.utils.AppResources;
import com.wk.stubs.StandInSdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The example's start (README: `mvn test -Dtest=ExampleGameRun`). It starts the stand-in SDK
 * server and the example game under Robolectric, then plays only the OS's part (lifecycle, looper,
 * permissions, the activities and service the SDK starts) and the web pages' part (handing their
 * jsbridge URLs to the screens' WebViewClients). The game prints each result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleGameRun {

    /**
     * Every activity launched and not yet torn down; step scans it for finishing ones.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Running services keyed by class name, so a later start command reaches the same instance
     * until it stops itself.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Set once the exit page has sent quit; from then on the run loop counts its remaining turns.
     */
    private boolean quitHanded;

    @Test
    public void run() throws Exception {
        StandInSdkServer server = new StandInSdkServer().start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Granted up front so permission checks such as AppUtils.checkPermissions find every
            // needed permission held and answer at once without a request.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            launch(new Intent(app, ExampleActivity.class));
            // The loop stops after 60 s of wall-clock time or 20 turns after quit, whichever comes
            // first; the extra turns let the quit answers and the closing screens play out.
            long deadline = System.currentTimeMillis() + 60_000;
            int stepsAfterQuit = 0;
            while (System.currentTimeMillis() < deadline && stepsAfterQuit < 20) {
                step(app);
                if (quitHanded) {
                    stepsAfterQuit++;
                }
                Thread.sleep(20);
            }
            System.out.println(quitHanded ? "[run] done" : "[run] timed out before quit");
        } finally {
            server.shutdown();
        }
    }

    /** One turn of the OS: run the looper, start what was asked, close what finished. */
    private void step(Application app) throws Exception {
        // Each turn moves main-looper time 100 ms forward, running posted work and delayed
        // callbacks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent service;
        // Services first, then activities, each queue drained fully so every request made during
        // this turn's looper run is served.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // Only explicit intents name a class that can be built; implicit ones, such as a
            // browser view, are just printed.
            if (started.getComponent() != null) {
                launch(started);
            } else {
                System.out.println("[run] system would handle " + started);
            }
        }
        // Iterates over a copy because finished controllers are removed from the list inside the
        // loop; each finishing activity is driven through pause, stop and destroy as the system
        // would.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                activities.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        // The class comes from the intent's component, so launch needs an explicit intent, and the
        // unchecked cast assumes that class is an Activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("[run] start " + type.getSimpleName() + " " + intent.getStringExtra("ACTION_TYPE"));
        // setup runs create through resume and makes the window visible, so playPage can find the
        // WebView right away.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        playPage(controller.get(), intent.getStringExtra("ACTION_TYPE"));
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // Created only on the first start; later intents for the same class just deliver another
        // start command.
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        System.out.println("[run] service command " + intent.getExtras());
        // Each command is sent with flags 0 and startId 1; if the service stopped itself during
        // it, it is destroyed and forgotten so the next start creates it again.
        controller.withIntent(intent).startCommand(0, 1);
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            services.remove(name);
            controller.destroy();
        }
    }

    /** What the web page on this screen would do. */
    private void playPage(Activity activity, String actionType) throws Exception {
        // Looks up the view by resource name through AppResources, so every SDK screen played here
        // is expected to have one called webview.
        WebView webView = activity.findViewById(AppResources.getViewId("webview"));
        if ("ACTION_EXTRA_LOGIN".equals(actionType)) {
            // Expiry is in seconds since the epoch, 7200 s ahead; e.g. now = 1,000,000 s gives
            // 1,007,200.
            long expires = System.currentTimeMillis() / 1000 + 7200;
            // Plays the login page in order: token info first, then register info, then login
            // info.
            bridge(webView, "setTokenInfo", "{\"token\":\"run-token-" + System.currentTimeMillis()
                    + "\",\"expires\":\"" + expires + "\"}");
            bridge(webView, "setRegisterInfo", "{\"code\":\"1\",\"data\":{\"accountType\":\"phone\"}}");
            bridge(webView, "setLoginInfo", "{\"code\":\"1\"}");
        } else if ("ACTION_EXTRA_PAY".equals(actionType)) {
            // the stand-in's pay page answers with the bridge URL it would open
            String page = fetch(shadowOf(webView).getLastLoadedUrl());
            Matcher link = Pattern.compile("href=\"(jsbridge://[^\"]+)\"").matcher(page);
            if (link.find()) {
                hand(webView, link.group(1));
            }
            System.out.println("[run] user closes the pay page");
            // The pay page stays open after its result, so it is closed the way a user would close
            // it.
            activity.findViewById(AppResources.getViewId("nav_bar_btn_close")).performClick();
        } else if ("ACTION_EXTRA_EXIT".equals(actionType)) {
            bridge(webView, "quit", "{}");
            // Starts the run loop's final 20 turns.
            quitHanded = true;
        }
    }

    private void bridge(WebView webView, String action, String json) throws Exception {
        hand(webView, "jsbridge://host/" + action + "?p=" + URLEncoder.encode(json, "UTF-8") + "&c=cb");
    }

    @SuppressWarnings("deprecation")
    private void hand(WebView webView, String url) {
        System.out.println("[run] page opens " + url);
        // Calls the client directly instead of loading the URL, so the SDK's URL handling runs as
        // if the page had navigated there.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static String fetch(String url) throws Exception {
        // The response is closed as soon as its body has been read as a string.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }
}
