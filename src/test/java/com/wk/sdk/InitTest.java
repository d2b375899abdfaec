/*
 * Exercises SDK startup with Robolectric and a mock HTTP server. It covers the version constant,
 * application setup, the init request and its parameters, and the splash screen's orientation,
 * logo and timed close. It also covers the version double-tap info dialog, the update dialog's
 * install, cancel and retry paths, the notice page, and init failures. Most tests call initSdk or
 * startInit, wait with idle, idleFor or waitFor, then read initListener, the server's recorded
 * requests, started activities and printed log output. Server fields such as updateStatus,
 * updateVersion and noticeDisplayStatus must be set before initSdk, so the init answer carries
 * them.
 */
package com.wk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.wk.sdk.core.SdkManager;
import com.wk.sdk.core.WkSdk;
import com.wk.sdk.ui.CustomActivity;
import com.wk.sdk.ui.InitActivity;
import com.wk.sdk.ui.UpdateDialogFragment;
import com.wk.sdk.utils.AppResources;
import com.wk.sdk.utils.device.oaid.DeviceIdentifierService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

/** Version, application setup, init through the splash, info dialog, update, notice. */
public class InitTest extends SdkTestBase {

    /**
     * Looks a view up by its string name through AppResources, which maps it to a resource id; the
     * generic return lets callers pick the type with this.<TextView>view(...) and no cast.
     */
    private <T extends android.view.View> T view(android.app.Activity activity, String id) {
        return activity.findViewById(AppResources.getViewId(id));
    }

    /**
     * Rewrites versionName in Robolectric's package info for this app, so tests can put the host
     * version below or equal to the server's updateVersion.
     */
    private void setAppVersion(String version) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
    }

    @Test
    public void sdkVersionComesFromVersionClass() {
        // The same value appears as sdk_version in the init body and in the info dialog.
        assertEquals("1.6.2", WkSdk.getSdkVersion());
    }

    @Test
    public void applicationOnCreateSetsContextStoreResourcesAndTracking() throws Exception {
        WkSdk.setApplicationOnCreate(app);
        assertEquals(app, SdkManager.getContext());
        assertNotNull(SdkManager.sessionStore);
        assertEquals(app, AppResources.appContext);
        // Only the Application is passed, so the appID and appName in the printed tracking line
        // come from the app's own configuration.
        assertTrue(printed(), printed().contains("[uc stand-in] init appID=wk_sample_appid appName=WkSample"));
    }

    @Test
    public void initPostsDeviceParamsStoresConfigAndClosesSplash() throws Exception {
        // Fixes the OAID the SDK reads, so the body can be checked for
        // device_android_oaid=oaid-42.
        DeviceIdentifierService.install("oaid-42");
        ActivityController<InitActivity> splash = initSdk();
        // Reads the form body of the recorded init POST; token=& shows that the token key is still
        // sent, empty, before any login.
        String body = request("/m/sdk/index/init/").getBody().readUtf8();
        for (String param : new String[]{"appid=10001", "cid=1001", "token=&", "sdk_version=1.6.2",
                "app_package_name=com.wk.sdk", "device_android_oaid=oaid-42", "os_name=android"}) {
            assertTrue(body, body.contains(param));
        }
        // Values that are absent must be sent as empty strings, never as the literal text null.
        assertFalse(body, body.contains("=null"));
        assertEquals("初始化成功 appid=10001", initListener.get("msg"));
        // A stored login URL shows that the config from the init answer was kept.
        assertEquals("https://www.sdkhost.example/m/sdk/login/", SdkManager.CoreConfig.getLegacyLoginUrl());
        assertTrue(printed().contains("[uc stand-in] launch"));

        InitActivity activity = splash.get();
        assertEquals("1.6.2", this.<TextView>view(activity, "version").getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(AppResources.getDrawableId("wk_init_traverse_logo"),
                shadowOf(this.<ImageView>view(activity, "logo").getDrawable()).getCreatedFromResId());
        // Waits for the H5 package to be unpacked, then checks that the splash is still open and
        // closes only after 2000 ms more of idle time.
        File index = new File(app.getFilesDir(), "html5package/index.html");
        waitFor(index::exists);
        assertFalse(activity.isFinishing());
        idleFor(2000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void portraitInitShowsVerticalLogo() {
        Map<String, Object> config = config("10001");
        // screenHorizontal=false switches both the requested orientation and the logo drawable to
        // their portrait variants.
        config.put("screenHorizontal", false);
        InitActivity activity = startInit(config).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(AppResources.getDrawableId("wk_init_vertical_logo"),
                shadowOf(this.<ImageView>view(activity, "logo").getDrawable()).getCreatedFromResId());
    }

    @Test
    public void doubleTapOnVersionShowsInfoDialog() {
        DeviceIdentifierService.install("oaid-42");
        InitActivity activity = initSdk().get();
        TextView version = view(activity, "version");
        // Two ACTION_DOWN events share a down time and are 100 ms apart, which counts as a double
        // tap; the dialog then lists ids and versions, with empty values where none are known.
        long now = SystemClock.uptimeMillis();
        version.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        version.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, 1, 1, 0));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        for (String line : new String[]{"appid=10001", "cid=1001", "token=", "sdk_version=1.6.2", "html5_version=",
                "simulator=false", "android_id=", "imei=", "oaid=oaid-42"}) {
            assertTrue(message, message.contains(line));
        }
    }

    private UpdateDialogFragment updateDialog(FragmentActivity activity) {
        // The fragment is added through the fragment manager, so idling first lets it attach; the
        // lookup returns null when no update dialog was shown.
        idle();
        return (UpdateDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("updateDialogFragment");
    }

    @Test
    public void newerUpdateDownloadsAndInstallsThroughFileProvider() {
        setAppVersion("1.0");
        // Status 1 with server version 1.0.1 above the host's 1.0 makes the update dialog appear.
        server.updateStatus = 1;
        server.updateVersion = "1.0.1";
        InitActivity activity = initSdk().get();
        UpdateDialogFragment dialog = updateDialog(activity);
        assertNotNull(dialog);
        TextView submit = dialog.getView().findViewById(AppResources.getViewId("btn_submit"));
        assertEquals("修复已知问题", ((TextView) dialog.getView().findViewById(AppResources.getViewId("text_remark"))).getText().toString());
        submit.performClick();
        // mobile network: confirm first
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The submit button's label changes once the download completes, and that change is the
        // signal this waits on.
        waitFor(() -> "开始安装".equals(submit.getText().toString()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered as a content URI through the package's FileProvider authority, not as
        // a file URI.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.wk.sdk.fileprovider", install.getData().getAuthority());
        // kept in the app's private cache, out of other apps' reach
        assertTrue(new File(app.getCacheDir(), install.getData().getLastPathSegment()).isFile());
    }

    @Test
    public void updateNeedsNewerVersionAndCancelGoesOnToNotice() {
        setAppVersion("1.0");
        server.updateStatus = 1;
        server.updateVersion = "1.0";
        InitActivity same = initSdk().get();
        // Equal versions, 1.0 against 1.0, show no dialog: an update needs a strictly newer server
        // version.
        assertNull(updateDialog(same));

        server.updateVersion = "2.0";
        server.noticeDisplayStatus = 1;
        // Cleared so that the second init's callbacks are not mixed with the first's.
        initListener.flags.clear();
        InitActivity activity = initSdk().get();
        UpdateDialogFragment dialog = updateDialog(activity);
        // Cancelling closes the splash and, since noticeDisplayStatus is 1, goes on to the notice
        // in CustomActivity.
        dialog.getView().findViewById(AppResources.getViewId("btn_cancel")).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(CustomActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedUpdateDownloadOffersRetryInBrowser() {
        // Marks the active network as connected Wi-Fi, so the download starts without the
        // mobile-network confirmation seen in the install test.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Shows the dialog directly in a plain FragmentActivity without init; AppResources.init
        // must run first so that view ids resolve.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppResources.init(app);
        UpdateDialogFragment dialog = new UpdateDialogFragment();
        Bundle args = new Bundle();
        String url = "https://www.sdkhost.example/m/sdk/missing.apk";
        args.putString("downloadUrl", url);
        // force=true hides the cancel button, which the assertion below checks.
        args.putBoolean("force", true);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "updateDialogFragment");
        idle();
        TextView submit = dialog.getView().findViewById(AppResources.getViewId("btn_submit"));
        assertEquals(android.view.View.GONE,
                dialog.getView().findViewById(AppResources.getViewId("btn_cancel")).getVisibility());
        submit.performClick();
        // After the failure the button offers a retry; after a 1000 ms pause, a second click opens
        // the download URL in an outside activity instead of downloading again.
        waitFor(() -> "失败，点击重试".equals(submit.getText().toString()));
        idleFor(1000);
        submit.performClick();
        assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void noticeOpensWithTokenAfterSplash() {
        // With noticeDisplayStatus 1, the notice opens once the splash's 2000 ms pass; before
        // login, the token parameter is empty.
        server.noticeDisplayStatus = 1;
        initSdk();
        idleFor(2000);
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals("ACTION_EXTRA_NOTICE", notice.getStringExtra("ACTION_TYPE"));
        assertEquals("https://www.sdkhost.example/m/sdk/notice/?token=", notice.getStringExtra("ACTION_EXTRA_URL"));
    }

    @Test
    public void initFailuresReachListenerAndKeepStoredConfig() throws Exception {
        // An empty appid fails before any request: the listener gets flag 0, and the same message
        // is toasted as flag:message.
        ActivityController<InitActivity> splash = startInit(config(""));
        waitFor(() -> !initListener.flags.isEmpty());
        assertEquals(0, initListener.flag());
        assertEquals("appid不能为空", initListener.get("msg"));
        assertTrue(ShadowToast.showedToast("0:appid不能为空"));

        // Sets an appid directly so initReport can be called without the splash; each case pairs a
        // body and status with the listener message expected for an unparseable 200 and a failed
        // 500.
        SdkManager.sessionStore.setAppId("10001");
        String[][] cases = {{"not json", "200", "数据解析异常，请联系客服！"}, {"", "500", "网络连接失败，请稍后重试！"}};
        for (String[] answer : cases) {
            initListener.flags.clear();
            server.nextInitAnswer = new MockResponse().setBody(answer[0]).setResponseCode(Integer.parseInt(answer[1]));
            SdkManager.initReport(null);
            waitFor(() -> !initListener.flags.isEmpty());
            assertEquals(answer[2], initListener.get("msg"));
        }

        initListener.flags.clear();
        SdkManager.initReport(null);
        waitFor(() -> !initListener.flags.isEmpty());
        // A normal answer stores updateVersion 1.0; the answer below has code 1 but only URLs in
        // data, and it must leave the stored value unchanged.
        assertEquals("1.0", SdkManager.CoreConfig.getUpdateVersion());
        initListener.flags.clear();
        String urls = "\"loginUrl\":\"a\",\"quitUrl\":\"b\",\"logoutUrl\":\"c\",\"payUrl\":\"d\",\"reportDataUrl\":\"e\"";
        server.nextInitAnswer = new MockResponse().setBody("{\"code\":1,\"msg\":\"ok\",\"data\":{" + urls + "}}");
        SdkManager.initReport(null);
        waitFor(() -> !initListener.flags.isEmpty());
        assertEquals("1.0", SdkManager.CoreConfig.getUpdateVersion());
    }

    @Test
    public void initWithoutNetworkOrConfigStopsEarly() {
        // With no active network, the splash shows the error tip and the listener is never called.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        InitActivity activity = startInit(config("10001")).get();
        assertEquals("网络连接失败，请稍后重试！", this.<TextView>view(activity, "tips").getText().toString());
        assertTrue(initListener.flags.isEmpty());

        // A null config makes init return early without starting any activity.
        WkSdk.init(host, null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
