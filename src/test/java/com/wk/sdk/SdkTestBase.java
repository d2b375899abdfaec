package com.wk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.wk.sdk.core.MediaTrack;
import com.wk.sdk.core.SdkManager;
import com.wk.sdk.core.WkSdk;
import com.wk.sdk.listener.WkListener;
import com.wk.sdk.ui.CustomActivity;
import com.wk.sdk.ui.InitActivity;
import com.wk.sdk.ui.LoginActivity;
import com.wk.sdk.utils.AppResources;
import com.wk.sdk.utils.PrefsHelper;
import com.wk.sdk.utils.SdkConfigStore;
import com.wk.sdk.utils.device.oaid.DeviceIdentifierService;
import com.wk.stubs.StandInSdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.RecordedRequest;

/** Starts the stand-in server, clears the SDK's static state, and drives screens and pages. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected Application app;
    protected StandInSdkServer server;
    protected Activity host;
    /**
     * Recorder for WkSdk.init; initSdk waits on its first flag.
     */
    protected final Recorder initListener = new Recorder();
    /**
     * Collects everything printed to standard output during a test, decoded as UTF-8 by printed().
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;

    /** A game's listener that keeps every flag and map it gets. */
    public static class Recorder extends WkListener {
        /**
         * flags and maps are filled in the same order, so index i of each belongs to the same
         * callback.
         */
        public final List<Integer> flags = new ArrayList<>();
        public final List<Map> maps = new ArrayList<>();

        @Override
        protected void postDone(int flag, Map map) {
            flags.add(flag);
            maps.add(map);
        }

        /**
         * flag and get read the latest callback and throw IndexOutOfBoundsException if none has
         * come.
         */
        public int flag() {
            return flags.get(flags.size() - 1);
        }

        public Object get(String key) {
            return maps.get(maps.size() - 1).get(key);
        }
    }

    @Before
    public void startSdkTest() throws Exception {
        // Each test starts from these values, whatever an earlier test left in the statics.
        for (String name : new String[]{"activity", "context", "initListener", "loginListener", "logoutListener",
                "payListener", "quitListener", "reportListener", "sessionStore"}) {
            setStatic(SdkManager.class, name, null);
        }
        setStatic(SdkManager.class, "initialized", false);
        setStatic(SdkManager.class, "loginCloseBtnEnabled", true);
        setStatic(SdkManager.class, "screenHorizontal", true);
        setStatic(SdkConfigStore.class, "instance", null);
        setStatic(PrefsHelper.class, "instance", null);
        setStatic(MediaTrack.class, "channel", null);
        // Two seconds of splash for every test.
        setStatic(InitActivity.class, "splashSeconds", 2);
        setStatic(LoginActivity.class, "instance", null);
        setStatic(CustomActivity.class, "instance", null);
        DeviceIdentifierService.install("");
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the SDK's permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = new StandInSdkServer().start();
        stdout = System.out;
        // Autoflush is on, so prints reach the buffer right away.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
    }

    @After
    public void stopSdkTest() throws Exception {
        System.setOut(stdout);
        server.shutdown();
    }

    /**
     * Finds only fields declared on that class itself, not inherited ones; the null receiver means
     * the field must be static.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** What the ad-tracking stand-ins and others printed so far. */
    protected String printed() throws Exception {
        return printed.toString("UTF-8");
    }

    /** The game's part: Application.onCreate, a main activity, init with these values. */
    protected ActivityController<InitActivity> startInit(Map<String, Object> config) {
        // Same order as a game: Application.onCreate, a running main activity, the listener, then
        // init; init is expected to start InitActivity next.
        WkSdk.setApplicationOnCreate(app);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        WkSdk.setInitListener(initListener);
        WkSdk.init(host, config);
        return launchNext(InitActivity.class);
    }

    protected static Map<String, Object> config(String appId) {
        Map<String, Object> config = new HashMap<>();
        config.put("appid", appId);
        config.put("loginCloseBtn", true);
        config.put("screenHorizontal", true);
        return config;
    }

    /** Init from its start until the init listener answers. */
    protected ActivityController<InitActivity> initSdk() {
        // Uses app id 10001 with the close button and landscape on.
        ActivityController<InitActivity> splash = startInit(config("10001"));
        waitFor(() -> !initListener.flags.isEmpty());
        // The maps are put in the message so a failed init shows what the SDK reported.
        assertEquals("init " + initListener.maps, 1, initListener.flag());
        return splash;
    }

    /** The OS's part: start the activity the SDK asked for last. */
    protected <T extends Activity> ActivityController<T> launchNext(Class<T> type) {
        // Pops the next started activity, so each start can be consumed once; with none started
        // the intent is null and this throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds with 20 ms sleeps, about 10 s plus the idle time, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** The next request the stand-in server got on this path (tunnel CONNECTs skipped). */
    protected RecordedRequest request(String path) throws Exception {
        // Requests taken before the match, CONNECTs and other paths alike, are consumed and lost
        // to later calls; paths match by prefix.
        for (RecordedRequest request = server.takeRequest(); request != null; request = server.takeRequest()) {
            if (!"CONNECT".equals(request.getMethod()) && request.getPath().startsWith(path)) {
                return request;
            }
        }
        throw new AssertionError("no request to " + path);
    }

    /** Checks that the word lies over the control, then taps the control's centre through the screen's root. */
    protected static void tapThroughWord(View root, View control, String word) {
        ViewGroup parent = (ViewGroup) control.getParent();
        // The label must be the control's next sibling, the same size and at the same spot, so it
        // covers the control exactly.
        TextView label = (TextView) parent.getChildAt(parent.indexOfChild(control) + 1);
        assertEquals(word, label.getText().toString());
        assertEquals(control.getWidth(), label.getWidth());
        assertEquals(control.getHeight(), label.getHeight());
        assertEquals(control.getLeft() + "," + control.getTop(), label.getLeft() + "," + label.getTop());
        int[] rootAt = new int[2];
        int[] controlAt = new int[2];
        root.getLocationOnScreen(rootAt);
        control.getLocationOnScreen(controlAt);
        // The centre is converted to the root's coordinates, because the touch goes in at the
        // root.
        float x = controlAt[0] - rootAt[0] + control.getWidth() / 2f;
        float y = controlAt[1] - rootAt[1] + control.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Going in at the root makes the touch pass hit testing, so a label that took the touch
        // would keep it from the control.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected static WebView webView(Activity activity) {
        return activity.findViewById(AppResources.getViewId("webview"));
    }

    /** The page's part: open a jsbridge URL; returns the JavaScript the SDK answered with. */
    @SuppressWarnings("deprecation")
    protected static String bridge(WebView webView, String action, String json) throws Exception {
        // The JSON is URL-encoded into p, and the reply callback is always named cb.
        String url = "jsbridge://host/" + action + "?p=" + URLEncoder.encode(json, "UTF-8") + "&c=cb";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Logs in from WkSdk.login through the login page's setTokenInfo. */
    protected ActivityController<LoginActivity> login(Recorder loginListener, long expires) throws Exception {
        WkSdk.setLoginListener(loginListener);
        WkSdk.login(host);
        ActivityController<LoginActivity> page = launchNext(LoginActivity.class);
        // expires is sent as epoch seconds in a string; the token is always tk1.
        bridge(webView(page.get()), "setTokenInfo", "{\"token\":\"tk1\",\"expires\":\"" + expires + "\"}");
        return page;
    }

    protected static long inAnHour() {
        // Epoch seconds one hour ahead: 1,000,000 becomes 1,003,600.
        return System.currentTimeMillis() / 1000 + 3600;
    }
}
