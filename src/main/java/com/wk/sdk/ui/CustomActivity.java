/*
 * Hosts a full-screen portrait WebView page opened from intent extras, with a title bar, progress
 * bar and tap-to-reload error view. Link navigation goes through handleUrl. It lets http(s) pages
 * load, downloads .apk links after a Wi-Fi check, hands jsbridge URLs to JsBridgeHandler, and
 * opens other schemes in external apps. onShowFileChooser and onActivityResult share
 * filePathCallback through request code 1. onNewIntent reloads the same activity with a new URL.
 * When the activity closes with the pay action type, onDestroy cancels the payment.
 */
package com.wk.sdk.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wk.sdk.core.SdkManager;
import com.wk.sdk.utils.AppResources;
import com.wk.sdk.utils.AppUtils;
import com.wk.sdk.utils.JsBridgeHandler;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class CustomActivity extends Activity implements View.OnClickListener {

	// Assigned in initViews and used as the Context for downloads, app checks and network checks,
	// so it points at the most recently created instance.
	public static CustomActivity instance;

	private View contentView;
	private TextView titleView, backView;
	private ImageView closeView;
	private CircleWebView webView;
	private View errorView;
	private ProgressBar progressBar;
	private ValueCallback<Uri> uploadCallback;
	// Held between onShowFileChooser and onActivityResult, then cleared after it is answered once.
	private ValueCallback<Uri[]> filePathCallback;
	// Read from the ACTION_TYPE and ACTION_EXTRA_URL extras; actionType decides whether onDestroy
	// cancels a payment.
	protected String actionType, actionUrl;

	// Layout and view ids are looked up by name through AppResources. This must run before
	// initPage, which uses webView.
	private void initViews() {
		instance = this;
		contentView = this.getLayoutInflater().inflate(AppResources.getLayoutId("wk_custom_view"), null);
		webView = contentView.findViewById(AppResources.getViewId("webview"));
		errorView = contentView.findViewById(AppResources.getViewId("error_view"));
		titleView = contentView.findViewById(AppResources.getViewId("nav_bar_title_text"));
		backView = contentView.findViewById(AppResources.getViewId("nav_bar_back_text"));
		closeView = contentView.findViewById(AppResources.getViewId("nav_bar_btn_close"));
		progressBar = contentView.findViewById(AppResources.getViewId("nav_progressbar"));
		this.setContentView(contentView);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		closeView.setOnClickListener(this);
		backView.setOnClickListener(this);
		errorView.setOnClickListener(this);
		AppUtils.log("custom view");
	}
	
	// Invalid URLs are ignored. Off Wi-Fi, the download only starts if the user confirms the
	// dialog, and cancelling does nothing.
	private void downloadApk(final String downloadUrl) {
		if(!AppUtils.isUrlValid(downloadUrl)){ return; }
		if(!AppUtils.isWifiConnected(this)){
			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("提醒")
			.setMessage("当前不是在wifi网络下，确定继续下载吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.startDownload(instance, downloadUrl);
				}
			}).setNegativeButton("取消", null).show();
		}else{
			AppUtils.startDownload(instance, downloadUrl);
		}
	}

	// Returns false only for http(s) URLs that do not end in .apk, letting the WebView load them.
	// Every other case returns true, meaning the page does not navigate.
	private boolean handleUrl(WebView webView, String url){
		try{
			AppUtils.log("custom handlerOverrideUrl:" + url);
			if(url.startsWith("https://") || url.startsWith("http://")){
				// For example, a link ending in /game.apk goes to downloadApk instead of the
				// WebView.
				if(url.endsWith(".apk")){ downloadApk(url); return true; }
				return false;
			}else if (url.startsWith("jsbridge://")) {
				JsBridgeHandler.handleJsBridgeUrl(instance, webView, url);
			}else if(url.startsWith("weixin://") || url.startsWith("wechat://")) {
				if(AppUtils.isWeChatInstalled(instance)){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}else{
					SdkManager.showToast("请安装微信");
				}
			}else if(url.startsWith("alipay://") || url.startsWith("alipays://") || url.startsWith("alipayshare://")) {
				if(AppUtils.isAlipayInstalled(instance)){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			}else if(url.startsWith("mqq://") || url.startsWith("mqqwpa://") || url.startsWith("mqqapi://") 
					|| url.startsWith("mqqconnect://") || url.startsWith("wtloginmqq://")|| url.startsWith("wtloginmqq2://") 
					|| url.startsWith("tencent://")) {
				if(AppUtils.isQQInstalled(instance) || AppUtils.isQQCompatibleAppInstalled(instance)){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}else{
					SdkManager.showToast("请安装手机QQ");
				}
			}else{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
			return true;
		}catch (Exception e){}
		return true;
	}

	private void initWebView() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!TextUtils.isEmpty(view.getTitle()))
					titleView.setText(view.getTitle());
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Hiding the error view here is what makes a reload after a failure clear it
				// again.
				errorView.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				errorView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// Subresource failures are ignored; only a failing main page shows the error view.
				if (request.isForMainFrame()) {
					errorView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// the default implementation cancels the load
				super.onReceivedSslError(view, handler, error);
			}

			// Newer platforms call this overload and older ones call the String one below, so both
			// end up in handleUrl.
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					String url = request.getUrl().toString();
					return handleUrl(view, url);
				} else {
					return super.shouldOverrideUrlLoading(view, request);
				}
			}

			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				return handleUrl(webView, url);
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// At 100 the bar is hidden; any lower value shows it with that progress.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}

			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// The back button is shown only while the WebView has history to go back to.
				backView.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
				if (!TextUtils.isEmpty(title))
					titleView.setText(title);
			}
			
			@Override
			public boolean onShowFileChooser(WebView webView, 
					android.webkit.ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// Stored before launching so onActivityResult with request code 1 can deliver the
				// picked files. Returning false when the launch throws leaves the callback
				// unanswered by this code.
				CustomActivity.this.filePathCallback = filePathCallback;
				Intent intent = fileChooserParams.createIntent();
				try {  
					startActivityForResult(intent, 1);
		        } catch (Exception e) {  
		            return false;  
		        } 
				return true;
			}

		});
	}

	// With no network or an invalid URL, the activity shows a toast and finishes instead of
	// loading. If a real page is already showing, its URL is sent as the Referer, so URLs from
	// onNewIntent carry the previous page.
	private void loadUrl(String url) {
		if (webView == null) return;
		if(AppUtils.isNetworkAvailable(instance) && AppUtils.isUrlValid(url)){
			String last = webView.getUrl();
			if(!TextUtils.isEmpty(last) && !last.startsWith("about:blank")){
				Map<String, String> extraHeaders = new HashMap<String, String>();
				String referer = "Referer";
				// On releases 4.4.3 and 4.4.4 the header name is put in with a trailing space.
				if("4.4.3".equals(android.os.Build.VERSION.RELEASE) || "4.4.4".equals(android.os.Build.VERSION.RELEASE)){
					referer = "Referer ";
				}
				extraHeaders.put(referer, last);
				webView.loadUrl(url, extraHeaders);
				AppUtils.log("custom loadUrl:" + url);
			}else{
				webView.loadUrl(url);
				AppUtils.log("custom loadUrl:" + url);
			}
		}else{
			SdkManager.showToast("网络连接失败，请稍后重试！");
			this.finish();
		}
	}

	private void configureSettings() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);//JS的window.open
		webSettings.setDomStorageEnabled(true);//开启local storage
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		// LOAD_NO_CACHE makes each load fetch from the network even though the app cache is
		// enabled.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDatabaseEnabled(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(true);
		webSettings.setSavePassword(true);
		// Appended to the platform user agent in the form " WkSdk/<sdk version> <app name>/<app
		// version>".
		String ua = " WkSdk/" + AppUtils.getSdkVersion() + " " + AppUtils.getAppName(this) + "/" + AppUtils.getAppVersion(this);
		webSettings.setUserAgentString(webSettings.getUserAgentString() + ua);
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Mixed content is blocked on API 21 and up; on older versions the default applies.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}
	}

	// Settings and clients are installed before any load so the first page already uses them. The
	// URL comes from the launching intent.
	private void initPage() {
		configureSettings();
		initWebView();
		webView.setInitialScale(100);
		try {
			// Calls emulateShiftHeld by reflection, with a boolean argument up to API 5 and none
			// after that. If reflection fails, a left-shift key-down event is dispatched to the
			// WebView instead.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR) {
				WebView.class.getMethod("emulateShiftHeld", boolean.class).invoke(webView, false);
			} else {
				WebView.class.getMethod("emulateShiftHeld").invoke(webView);
			}
		} catch (Exception e) {
			e.printStackTrace();
			KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			shiftPressEvent.dispatch(webView, webView.getKeyDispatcherState(), webView);
		}
		final Intent intent = getIntent();
		actionType = intent.getStringExtra("ACTION_TYPE");
		actionUrl = intent.getStringExtra("ACTION_EXTRA_URL");

		loadUrl(actionUrl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which initViews calls.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initViews();
		initPage();
	}

	// The back label goes back when the WebView has history; otherwise it falls through with the
	// close button to finish. The error view reloads, and other views are ignored.
	@Override
	public void onClick(View v) {
		if (backView == v) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return;
			}
		} else if (closeView == v) {
		} else if (errorView == v) {
			webView.reload();
			return;
		} else {
			return;
		}
		AppUtils.log("custom close");
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 answers uploadCallback with the returned Uri, or null when cancelled;
		// code 1 lets FileChooserParams.parseResult build the Uri array.
		switch (requestCode) {
			case 0:
				if (uploadCallback != null) {
					uploadCallback.onReceiveValue(resultCode == Activity.RESULT_OK
							&& data != null ? data.getData() : null);
					uploadCallback = null;
				}
				return;
			case 1:
				if (filePathCallback != null) {
					filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
					filePathCallback = null;
				}
				return;
		}
	}

	@Override
	public void onBackPressed() {
		// The hardware back key walks the WebView history first and only leaves the activity when
		// there is none.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
			
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// The WebView is blanked, cleared, detached from its parent and destroyed before the
			// field is nulled, so later loadUrl calls return early.
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			webView.clearHistory();
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
		// Only activities opened with ACTION_EXTRA_PAY notify SdkManager that the payment was
		// abandoned.
		if("ACTION_EXTRA_PAY".equals(actionType)){
			SdkManager.cancelPay();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the URL being shown.
		setIntent(intent);
		actionType = intent.getStringExtra("ACTION_TYPE");
		actionUrl = intent.getStringExtra("ACTION_EXTRA_URL");
		loadUrl(actionUrl);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (contentView != null) {
			// The manifest presumably handles configuration changes itself, so only a relayout is
			// requested here.
			contentView.requestLayout();
		}
	}

}
