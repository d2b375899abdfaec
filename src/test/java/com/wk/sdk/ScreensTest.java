/*
 * Drives the floating button window, the in-app web page screen and the page bridge through
 * Robolectric, each test starting from the SDK state the base class resets. The float tests log in
 * and build the service from the intent the SDK started. They then take the last view the window
 * manager holds as the float window, feed it touch events and read back its layout params, scroll,
 * alpha and drawable. The web page tests call the activity's WebViewClient and WebChromeClient
 * directly, as the renderer would, and check what the activity shows or starts. The bridge tests
 * open jsbridge URLs and read the script the SDK evaluates in reply.
 */
package com.wk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Environment;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.wk.sdk.core.SdkManager;
import com.wk.sdk.service.FloatWindowService;
import com.wk.sdk.ui.CustomActivity;
import com.wk.sdk.ui.LoginActivity;
import com.wk.sdk.utils.AppResources;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

/** Float window, web page screen and bridge actions. */
public class ScreensTest extends SdkTestBase {

    /**
     * Kept so a test can reach the login page's WebView and send it bridge actions after the float
     * window is up.
     */
    private ActivityController<LoginActivity> loginPage;
    private FloatWindowService service;
    private View floatView;
    private ImageButton button;
    /**
     * Filled by showFloatWindow with the display's real size, which the docking assertions measure
     * against.
     */
    private final Point screen = new Point();

    /** Logs in (float menu on), then plays the OS starting the service the SDK asked for. */
    private void showFloatWindow() throws Exception {
        // lastClickTime is a static field, so it outlives a single test; these tests zero it
        // before every tap they expect to register.
        setStatic(FloatWindowService.class, "lastClickTime", 0L);
        initSdk();
        loginPage = login(new Recorder(), inAnHour());
        // Login makes the SDK start the float service, and that started intent is replayed here
        // with create and one start command, as the OS would.
        service = Robolectric.buildService(FloatWindowService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Lets posted main-thread work run, so the window views are added before they are read.
        idle();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(screen);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // The float window is taken to be the view the window manager got most recently.
        floatView = views.get(views.size() - 1);
        button = floatView.findViewById(AppResources.getViewId("btn"));
    }

    /**
     * Sends a down and an up at the same point 10 ms apart, so raw and local coordinates match and
     * nothing moves between them; it returns the window's layout params so a caller can read where
     * it docked.
     */
    private WindowManager.LayoutParams release(int x, int y) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        return (WindowManager.LayoutParams) floatView.getLayoutParams();
    }

    /**
     * Gives the resource id the button's drawable was inflated from, which tells the locked image
     * from the normal one.
     */
    private int drawableOf(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void floatWindowDocksTucksOpensWebHomeAndLocks() throws Exception {
        showFloatWindow();
        // docked right, tucked 3 s later
        assertTrue(((WindowManager.LayoutParams) floatView.getLayoutParams()).x > screen.x / 2);
        idleFor(3000);
        // After 3 s idle it tucks: a negative half-width scroll pushes half the button past the
        // right edge.
        assertEquals(-button.getWidth() / 2, button.getScrollX());

        // Releasing 10 px from the left edge docks the window at x = 0.
        WindowManager.LayoutParams params = release(10, screen.y / 2 + 10);
        assertEquals(0, params.x);
        idleFor(3000);
        assertEquals(0.7f, button.getAlpha(), 0.001);
        // Docked left, the tuck uses a positive half-width scroll and the button fades to 0.7
        // alpha.
        assertEquals(button.getWidth() / 2, button.getScrollX());

        // Cleared so that the next started activity read is the one this tap opens.
        shadowOf(app).clearNextStartedActivities();
        setStatic(FloatWindowService.class, "lastClickTime", 0L);
        tapThroughWord(floatView, button, "悬浮球");
        Intent home = shadowOf(app).getNextStartedActivity();
        // The home URL carries the tk1 token that login stored.
        assertEquals("https://www.sdkhost.example/m/sdk/home/?token=tk1", home.getStringExtra("ACTION_EXTRA_URL"));

        // A long press toggles the lock and a second one toggles it back, each time swapping the
        // drawable.
        button.performLongClick();
        assertEquals(AppResources.getDrawableId("wk_float_btn_lock"), drawableOf(button));
        assertEquals("悬浮球已锁定，长按解锁", ShadowToast.getTextOfLatestToast());
        button.performLongClick();
        assertEquals(AppResources.getDrawableId("wk_float_btn"), drawableOf(button));

        WebView page = webView(loginPage.get());
        bridge(page, "setFloatMenu", "{\"enable\":\"0\"}");
        Intent hide = shadowOf(app).getNextStartedService();
        // setFloatMenu with enable "0" asks the service to hide through extra value 1; enable "1"
        // below asks it to show through value 0.
        assertEquals(1, hide.getIntExtra("WK.FLOATWINDOW", -1));
        // a service started just for the hide stops, so a later show starts it anew
        assertTrue(shadowOf(Robolectric.buildService(FloatWindowService.class, hide).create().startCommand(0, 1).get()).isStoppedBySelf());
        bridge(page, "setFloatMenu", "{\"enable\":\"1\"}");
        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("WK.FLOATWINDOW", -1));
    }

    @Test
    public void releaseDocksToNearestEdgeAndLockedTapOpensNothing() throws Exception {
        showFloatWindow();
        // Each release docks to the nearest edge: at (screen.x/2+20, 5) the top is 5 px away, so y
        // becomes 0; near the bottom y becomes screen.y minus the button height; near the right x
        // becomes screen.x minus its width.
        assertEquals(0, release(screen.x / 2 + 20, 5).y);
        assertEquals(screen.y - button.getHeight(), release(screen.x / 2 + 20, screen.y - 5).y);
        assertEquals(screen.x - button.getWidth(), release(screen.x - 5, screen.y / 2 - 20).x);
        // At (40, 5) the top (5 px) is nearer than the left (40 px), so it docks to the top.
        assertEquals(0, release(40, 5).y);

        // a quick and a slow drag: the window follows the finger, so the point on the button stays
        // while the raw point travels
        idle();
        shadowOf(app).clearNextStartedActivities();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The loop runs the same drag twice, with no pause and then with a 1 s hold after the
        // move, so a held drag must not turn into a long press.
        for (long pause : new long[]{0, 1000}) {
            setStatic(FloatWindowService.class, "lastClickTime", 0L);
            long now = SystemClock.uptimeMillis();
            for (int i = 0; i < actions.length; i++) {
                // Only the down starts at the right edge; the move and up sit 10 px from the left.
                float rawX = i == 0 ? screen.x - 5 : 10;
                MotionEvent event = MotionEvent.obtain(now, now + i * 10, actions[i], rawX, screen.y / 2f + 10, 0);
                // The offset pins the local point to (20, 20) on every event: for the down, x =
                // (screen.x-5) + (20-(screen.x-5)) = 20, and y = screen.y/2+10 + 10-screen.y/2 =
                // 20.
                event.offsetLocation(20 - rawX, 10 - screen.y / 2f);
                button.dispatchTouchEvent(event);
                // Only the move is followed by the pause.
                idleFor(i == 1 ? pause : 0);
            }
            // The window ends docked left, where the finger was let go.
            assertEquals(0, ((WindowManager.LayoutParams) floatView.getLayoutParams()).x);
            assertNull("a drag's release opens nothing", shadowOf(app).getNextStartedActivity());
            assertEquals("a drag does not lock", AppResources.getDrawableId("wk_float_btn"), drawableOf(button));
        }

        // Locks the button, and a tap then only shows the locked toast and starts nothing.
        button.performLongClick();
        setStatic(FloatWindowService.class, "lastClickTime", 0L);
        button.performClick();
        assertEquals("悬浮球已锁定，长按解锁", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Inits the SDK, asks it to open the URL and launches the CustomActivity it started.
     */
    private ActivityController<CustomActivity> webPage(String url) {
        initSdk();
        SdkManager.openWebPage(url);
        return launchNext(CustomActivity.class);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void webPageShowsTitleGoesBackClosesAndReloadsAfterError() {
        CustomActivity activity = webPage("https://www.sdkhost.example/m/sdk/notice/").get();
        WebView web = webView(activity);
        assertEquals("https://www.sdkhost.example/m/sdk/notice/", shadowOf(web).getLastLoadedUrl());
        // The title comes from the WebChromeClient callback, not from the URL.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "公告");
        assertEquals("公告", ((TextView) activity.findViewById(AppResources.getViewId("nav_bar_title_text"))).getText().toString());

        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // far down a long page, the rounded corners are drawn through a bitmap of the view's own size
        web.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        web.layout(0, 0, 300, 400);
        web.scrollTo(0, 5000);
        int[] drawn = new int[2];
        web.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn[0] = bitmap.getWidth();
                drawn[1] = bitmap.getHeight();
            }
        });
        // The bitmap must match the view's 300x400 size, not grow with the scroll offset.
        assertEquals("300x400", drawn[0] + "x" + drawn[1]);

        View error = activity.findViewById(AppResources.getViewId("error_view"));
        assertEquals(View.GONE, error.getVisibility());
        // This is the older error callback (hence the deprecation warning); -2 equals
        // WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://www.sdkhost.example/x");
        assertEquals(View.VISIBLE, error.getVisibility());
        // Tapping the error view reloads the page once.
        error.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        View back = activity.findViewById(AppResources.getViewId("nav_bar_back_text"));
        shadowOf(web).setCanGoBack(true);
        // Back goes back in the page's history while it has one and finishes the activity once it
        // has none.
        back.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void webPageLinksDownloadOpenAppsAndPickFiles() {
        CustomActivity activity = webPage("https://www.sdkhost.example/m/sdk/home/").get();
        WebView web = webView(activity);
        // An .apk link is handled by the SDK (true) and asks first; its positive button queues one
        // DownloadManager request.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.sdkhost.example/g.apk"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // An ordinary https link returns false, so the WebView loads it itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.sdkhost.example/p"));

        // Before the package the weixin link needs is installed, the link only shows a toast and
        // starts nothing.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://pay?x=1");
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        // Once that package is present, both the weixin and the market link open as ACTION_VIEW
        // intents carrying the link unchanged.
        for (String url : new String[]{"weixin://pay?x=1", "market://details?id=x"}) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }

        // the chooser starts; its result is parsed by the WebView renderer, which the host lacks
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, null, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        }));
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    }

    @Test
    public void bridgeActionsReplyToThePage() throws Exception {
        initSdk();
        loginPage = login(new Recorder(), inAnHour());
        WebView web = webView(loginPage.get());
        // Each reply is a script that walks the dotted callback name ("cb" here, from bridge's c
        // parameter) down from window and calls it with {code, data, msg}; code 1 marks success.
        assertEquals("(function(n,d){if(typeof n!=='string')return;var o=window,t=window,p=n.split('.');"
                        + "for(var i=0;i<p.length&&o!=null;i++){t=o;o=o[p[i]];}if(typeof o==='function'){o.call(t,d);}})"
                        + "(\"cb\",{\"code\":1,\"data\":{\"version\":\"1.6.2\"},\"msg\":\"成功\"})",
                bridge(web, "getSdkInfo", "{}"));
        // setClipboard echoes the text it stored.
        assertTrue(bridge(web, "setClipboard", "{\"text\":\"邀请码 42\"}").contains("\"data\":{\"text\":\"邀请码 42\"}"));
        assertEquals("邀请码 42", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertTrue(bridge(web, "getClipboard", "{}").contains("{\"code\":1,\"data\":{\"text\":\"邀请码 42\"}"));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", new SpannableString("样式文字")));
        assertTrue(bridge(web, "getClipboard", "{}").contains("{\"code\":1,\"data\":{\"text\":\"样式文字\"}"));
        bridge(web, "toast", "{\"text\":\"你好\"}");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        bridge(web, "refreshView", "{}");
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // The screenshot is expected as a single .png file under DCIM/Screenshots.
        File shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
        // The reply carries the success text, and a dialog shows the shot.
        assertTrue(bridge(web, "setScreenShot", "{}").contains("截屏成功"));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(AppResources.getViewId("shot_screen_img")));
        File[] saved = shots.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);

        bridge(web, "openCustomView", "{\"url\":\"https://www.sdkhost.example/m/sdk/home/\"}");
        Intent opened = shadowOf(app).getNextStartedActivity();
        // openCustomView starts a web screen marked ACTION_EXTRA_WEB with the given URL.
        assertEquals("ACTION_EXTRA_WEB", opened.getStringExtra("ACTION_TYPE"));
        assertEquals("https://www.sdkhost.example/m/sdk/home/", opened.getStringExtra("ACTION_EXTRA_URL"));
        bridge(web, "closeView", "{}");
        assertTrue(loginPage.get().isFinishing());
        // After closeView the same action returns the failure text.
        assertTrue("no shot of a closed page", bridge(web, "setScreenShot", "{}").contains("截屏失败"));
    }

    @Test
    public void bridgeWithBadJsonChangesNothing() throws Exception {
        initSdk();
        Recorder listener = new Recorder();
        loginPage = login(listener, inAnHour());
        // Clears the services login started, so the check below sees only what the bad calls
        // start.
        shadowOf(app).clearStartedServices();
        WebView web = webView(loginPage.get());
        // Each action that takes JSON gets an unparseable body.
        for (String action : new String[]{"setTokenInfo", "setFloatMenu", "resultPayInfo", "openCustomView"}) {
            bridge(web, action, "{bad");
        }
        // The listener still holds only login's flag, and the token is unchanged.
        assertEquals(1, listener.flags.size());
        assertEquals("tk1", SdkManager.CoreConfig.getToken());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
