/*
 * Tests WkSdk's account features from a host activity. Each test except the last runs initSdk,
 * makes calls such as login, checkLogin, getTokenInfo, logout and quit with Recorder listeners,
 * and plays the login or quit page by sending jsbridge actions to its WebView. The checks cover
 * the page URL and WebView settings, the loading dialog, the token in SdkManager.CoreConfig, the
 * float window service extra, server requests and printed output. The last test shows every call
 * answering with flag 0 and one fixed message when init has not run.
 */
package com.wk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.wk.sdk.core.SdkManager;
import com.wk.sdk.core.WkSdk;
import com.wk.sdk.entity.WkPayRequest;
import com.wk.sdk.entity.WkReportDataRequest;
import com.wk.sdk.ui.LoginActivity;
import com.wk.sdk.utils.AppResources;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Login page and bridge, login state, token, logout, quit, lifecycle. */
public class AccountTest extends SdkTestBase {

    /**
     * The exact message every call must answer with before init.
     */
    private static final String NOT_INITIALIZED = "请先完成初始化，再进行操作！";

    @Test
    public void loginPageCarriesUrlParamAndTokenInfoLogsIn() throws Exception {
        initSdk();
        Recorder listener = new Recorder();
        long expires = inAnHour();
        ActivityController<LoginActivity> page = login(listener, expires);
        String url = shadowOf(webView(page.get())).getLastLoadedUrl();
        // The login page is a local file under the app's files directory, with the route and query
        // after the #; the query ends with an empty token parameter because no one is logged in
        // yet.
        assertTrue(url, url.startsWith("file://" + app.getFilesDir() + "/html5package/index.html#/login/?"));
        assertTrue(url, url.contains("appid=10001") && url.contains("cid=1001") && url.endsWith("&token="));
        WebView web = webView(page.get());
        // The page must neither reach other files or origins from file URLs nor load http content
        // into https pages.
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // An ordinary https link returns false, so the WebView loads it itself.
        assertFalse("an ordinary link loads", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.sdkhost.example/m/sdk/help/"));
        // The WebView's container stays invisible until loading completes; at 40 % a loading
        // dialog with a bar view shows, and at 100 % it closes and the container becomes visible.
        assertEquals(View.INVISIBLE, ((View) web.getParent()).getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertNotNull(loading.findViewById(AppResources.getViewId("bar")));
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, ((View) web.getParent()).getVisibility());

        // Success carries the token and the expiry as a string, and the same token is stored in
        // CoreConfig.
        assertEquals(1, listener.flag());
        assertEquals("tk1", listener.get("token"));
        assertEquals(String.valueOf(expires), listener.get("expires"));
        assertEquals("tk1", SdkManager.CoreConfig.getToken());
        // A successful login starts the float window service with WK.FLOATWINDOW 0; logout later
        // sends 1.
        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("WK.FLOATWINDOW", -1));
        // The page's callback receives code 1 with the success message as JSON.
        assertTrue(shadowOf(webView(page.get())).getLastEvaluatedJavascript().contains("{\"code\":1,\"msg\":\"登录成功\"}"));

        // Login and register info from the page appear in the printed output as role and register
        // events, the register event carrying the account type from data.
        bridge(webView(page.get()), "setLoginInfo", "{\"code\":\"1\"}");
        bridge(webView(page.get()), "setRegisterInfo", "{\"code\":\"1\",\"data\":{\"accountType\":\"phone\"}}");
        assertTrue(printed().contains("[uc stand-in] event {event=role}"));
        assertTrue(printed().contains("[uc stand-in] event {event=register, success=true, type=phone}"));
    }

    @Test
    public void loginCloseButtonCancelsAndCanBeHidden() {
        initSdk();
        Recorder listener = new Recorder();
        WkSdk.setLoginListener(listener);
        WkSdk.login(host);
        ActivityController<LoginActivity> page = launchNext(LoginActivity.class);
        View close = page.get().findViewById(AppResources.getViewId("btn_close"));
        assertEquals(View.VISIBLE, close.getVisibility());
        shadowOf(webView(page.get())).getWebChromeClient().onProgressChanged(webView(page.get()), 100); // the page shows once loaded
        tapThroughWord(page.get().getWindow().getDecorView(), close, "关闭");
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        // Closing the page answers the login listener with flag 2, cancel.
        assertEquals(2, listener.flag());

        // After init runs again with loginCloseBtn false, the button is GONE, so its parent takes
        // no width.
        setLoginCloseBtn(false);
        WkSdk.login(host);
        View hidden = launchNext(LoginActivity.class).get().findViewById(AppResources.getViewId("btn_close"));
        assertEquals(View.GONE, hidden.getVisibility());
        assertEquals(0, ((ViewGroup) hidden.getParent()).getWidth());
    }

    /**
     * Runs init again with the changed config, then takes the next started activity, if any, off
     * the queue so only the following login launch is left.
     */
    private void setLoginCloseBtn(boolean enabled) {
        Map<String, Object> config = config("10001");
        config.put("loginCloseBtn", enabled);
        WkSdk.init(host, config);
        shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void checkLoginFollowsStoredToken() throws Exception {
        initSdk();
        Recorder check = new Recorder();
        WkSdk.checkLogin(check);
        // Before login there is no stored token, so checkLogin answers that no one is logged in.
        assertEquals("没有登录", check.get("msg"));
        login(new Recorder(), inAnHour());
        WkSdk.checkLogin(check);
        assertEquals(1, check.flag());
        assertEquals("已经登录", check.get("msg"));
    }

    @Test
    public void tokenInfoGivesTokenAndExpires() throws Exception {
        initSdk();
        Recorder info = new Recorder();
        WkSdk.getTokenInfo(info);
        assertEquals("请先登录", info.get("msg"));
        long expires = inAnHour();
        login(new Recorder(), expires);
        WkSdk.getTokenInfo(info);
        assertEquals(1, info.flag());
        assertEquals("tk1", info.get("token"));
        assertEquals(String.valueOf(expires), info.get("expires"));
    }

    @Test
    public void expiredOrIncompleteTokenIsNotALogin() throws Exception {
        initSdk();
        Recorder listener = new Recorder();
        // An expiry of 1 second after the epoch is long past, so the token is not kept: checkLogin
        // and getTokenInfo both answer as logged out, and the stored token is empty.
        ActivityController<LoginActivity> page = login(listener, 1);
        Recorder check = new Recorder();
        WkSdk.checkLogin(check);
        assertEquals("没有登录", check.get("msg"));
        WkSdk.getTokenInfo(check);
        assertEquals("请先登录", check.get("msg"));
        assertEquals("", SdkManager.CoreConfig.getToken());

        // Token info without expires fails to parse and gives flag 0 with the data error message.
        bridge(webView(page.get()), "setTokenInfo", "{\"token\":\"tk2\"}");
        assertEquals(0, listener.flag());
        assertEquals("数据解析异常，请联系客服", listener.get("msg"));
    }

    @Test
    public void logoutClearsTokenAndHidesFloatWindow() throws Exception {
        initSdk();
        Recorder logout = new Recorder();
        WkSdk.setLogoutListener(logout);
        ActivityController<LoginActivity> page = login(new Recorder(), inAnHour());
        shadowOf(app).clearStartedServices();
        WkSdk.logout();
        // The logout answer comes after a server request, so the test waits for the listener
        // instead of asserting at once.
        waitFor(() -> !logout.flags.isEmpty());
        // The server received the stored token as a query parameter.
        assertEquals("/m/sdk/logout/?token=tk1", request("/m/sdk/logout/").getPath());
        assertEquals("注销成功", logout.get("msg"));
        assertEquals("", SdkManager.CoreConfig.getToken());
        // Logout sends the float window service command 1.
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("WK.FLOATWINDOW", -1));

        // without a token the server refuses
        WkSdk.logout();
        // With the token gone, the server refuses the second logout and the listener gets flag 0.
        waitFor(() -> logout.flags.size() == 2);
        assertEquals(0, logout.flag());
        assertEquals("token不能为空", logout.get("msg"));

        // the page handing an empty token info logs out too
        bridge(webView(page.get()), "setTokenInfo", "{}");
        // Empty token info from the page also counts as a logout: the listener gets flag 1 and the
        // page gets a success reply.
        assertEquals(1, logout.flag());
        assertTrue(shadowOf(webView(page.get())).getLastEvaluatedJavascript().contains("退出成功"));

        // a logout signalled with no parameter at all
        bridge(webView(page.get()), "setTokenInfo", "{\"token\":\"tk3\",\"expires\":\"" + inAnHour() + "\"}");
        assertEquals("tk3", SdkManager.CoreConfig.getToken());
        // A setTokenInfo with an empty p parameter also logs out, and the returned reply holds the
        // success message.
        assertTrue(bridge(webView(page.get()), "setTokenInfo", "").contains("退出成功"));
        assertEquals("", SdkManager.CoreConfig.getToken());
        // Four logout answers in all: the server success, the server refusal and the two logouts
        // from the page.
        assertEquals(4, logout.flags.size());
    }

    @Test
    public void quitPageClosesScreensAndTellsQuitListener() throws Exception {
        initSdk();
        Recorder quit = new Recorder();
        WkSdk.setQuitListener(quit);
        WkSdk.quit(host);
        ActivityController<LoginActivity> page = launchNext(LoginActivity.class);
        String url = shadowOf(webView(page.get())).getLastLoadedUrl();
        // quit opens the same LoginActivity with the quit route.
        assertTrue(url, url.contains("html5package/index.html#/quit/?") && url.contains("appid=10001"));
        bridge(webView(page.get()), "quit", "{}");
        // The page's quit action finishes the screen, answers the quit listener and prints an exit
        // line.
        assertTrue(page.get().isFinishing());
        assertEquals("退出成功", quit.get("msg"));
        assertTrue(printed().contains("[uc stand-in] exit"));
    }

    @Test
    public void resumeAndPauseFillEmptyContext() {
        // The activity is only built, not set up, which is enough for the SDK to keep as its
        // context.
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).get();
        WkSdk.onPause(activity);
        // onPause fills the empty context with the activity, and onResume sets it as the current
        // activity.
        assertEquals(activity, SdkManager.getContext());
        WkSdk.onResume(activity);
        assertEquals(activity, SdkManager.getActivity());
    }

    @Test
    public void everyCallFailsBeforeInit() {
        // Only the application is handed over; init never runs.
        WkSdk.setApplicationOnCreate(app);
        host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        Recorder login = new Recorder(), logout = new Recorder(), quit = new Recorder(), pay = new Recorder(),
                report = new Recorder(), check = new Recorder(), token = new Recorder();
        WkSdk.setLoginListener(login);
        WkSdk.setLogoutListener(logout);
        WkSdk.setQuitListener(quit);
        WkSdk.login(host);
        WkSdk.logout();
        WkSdk.quit(host);
        WkSdk.setPayListener(new WkPayRequest.CreateReq().commit(), pay);
        WkSdk.setReportDataListener(new WkReportDataRequest.CreateReq().commit(), report);
        WkSdk.checkLogin(check);
        WkSdk.getTokenInfo(token);
        for (Recorder listener : new Recorder[]{login, logout, quit, pay, report, check, token}) {
            assertEquals(0, listener.flag());
            assertEquals(NOT_INITIALIZED, listener.get("msg"));
        }
        // No screen was started, since login and quit are refused before any page opens.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(null, started);
    }
}
