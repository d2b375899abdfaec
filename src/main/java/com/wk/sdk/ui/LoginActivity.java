package com.wk.sdk.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.wk.sdk.core.SdkManager;
import com.wk.sdk.utils.AppResources;
import com.wk.sdk.utils.AppUtils;
import com.wk.sdk.utils.Html5PackageManager;
import com.wk.sdk.utils.JsBridgeHandler;
import com.wk.sdk.utils.ProgressDialogHelper;
import com.wk.sdk.utils.UrlBuilder;

public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in initViews and used as the Context for loadPage, the error callbacks and the bridge
	 * handler.
	 */
	public static LoginActivity instance;
	/**
	 * Decides which page loadContent opens and whether onDestroy reports a cancelled login.
	 */
	protected String actionType;
	protected String actionUrl;
	private ImageView closeButton;
	private ProgressDialogHelper loadingHelper;
	private View rootView;
	/**
	 * Ensures rootView is made visible only on the first load that reaches 100%.
	 */
	private boolean pageLoaded;

	private WebView webView;
	
	private void initViews() {
		// Must be assigned before loadContent, because loadPage and UrlBuilder.buildLoginPageUrl
		// receive it.
		instance = this;
		
		loadingHelper = ProgressDialogHelper.create(this);
		rootView = getLayoutInflater().inflate(AppResources.getLayoutId("wk_login_view"), null);
		webView = rootView.findViewById(AppResources.getViewId("webview"));
		closeButton = rootView.findViewById(AppResources.getViewId("btn_close"));

		setContentView(rootView);

		// The window background is made transparent, so nothing opaque is drawn behind rootView
		// while it is still INVISIBLE.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// When disabled, the button keeps its layout visibility and gets no listener; with back
		// presses ignored, only the page or an error can then close the activity.
		if (SdkManager.isLoginCloseBtnEnabled()) {
			closeButton.setVisibility(View.VISIBLE);
			closeButton.setOnClickListener(this);
		}

		AppUtils.log("login view");
	}


	private void loadPage(String url) {
		if (webView != null) {
			// Both a network and a non-empty URL are required; if either is missing, a toast is
			// shown and the activity finishes. For example, ACTION_EXTRA_WEB without a URL extra
			// closes at once.
			if (AppUtils.isNetworkAvailable(instance) && AppUtils.isNotEmpty(url)) {
				webView.loadUrl(url);
				AppUtils.log("login loadUrl:" + url);
			} else {
				SdkManager.showToast("网络连接失败，请稍后重试！");
				finish();
			}
		}

	}

	private void initWebClients() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (errorCode == WebViewClient.ERROR_UNKNOWN && failingUrl.startsWith("file://")) {
					Html5PackageManager.init(LoginActivity.instance);
				}
				finish();
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);

				String failingUrl = request.getUrl().toString();
				if (error.getErrorCode() == WebViewClient.ERROR_UNKNOWN && failingUrl.startsWith("file://")) {
					Html5PackageManager.init(LoginActivity.instance);
				}
				// Here only main-frame failures finish the activity, so a failed subresource such
				// as an image leaves the page open.
				if (request.isForMainFrame()) {
					finish();
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}

			// 判断是否是jsbridge包头
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					try {
						String url = request.getUrl().toString();
						if (url.startsWith("jsbridge://")) {
							JsBridgeHandler.handleJsBridgeUrl(LoginActivity.instance, view, url);
						} else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
							return false;
						}
					} catch (Exception e) {
						return false;
					}
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, request);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					if (url.startsWith("jsbridge://")) {
						JsBridgeHandler.handleJsBridgeUrl(LoginActivity.instance, view, url);
					} else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
				return true;
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// For example, progress 40 shows the loading dialog, and 100 reveals rootView once
				// and dismisses the dialog. Later loads only toggle the dialog.
				if (newProgress >= 100 && !pageLoaded) {
					pageLoaded = true;
					rootView.setVisibility(View.VISIBLE);
				}
				if (newProgress < 100) {
					if (loadingHelper != null) {
						loadingHelper.show();
					}
				} else {
					if (loadingHelper != null) {
						loadingHelper.dismiss();
					}
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
		});
	}

	private void configWebSettings() {
		
		webView.setHapticFeedbackEnabled(false);
		WebSettings webSettings = webView.getSettings();
		
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAppCacheEnabled(true);
		// Every load goes to the network instead of the HTTP cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDatabaseEnabled(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(false);

		webSettings.setSavePassword(true);

		// The suffix is appended to the default user agent, so the WebView's own identification
		// stays in front of it.
		String ua = " WkSdk/" + AppUtils.getSdkVersion() + " " + AppUtils.getAppName(this) + "/"
				+ AppUtils.getAppVersion(this);
		webSettings.setUserAgentString(webSettings.getUserAgentString() + ua);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21+ an https page cannot load http subresources.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which happens inside initViews.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		initViews();
		loadContent();
	}

	private void loadContent() {
		// Settings and clients are applied before any loadPage call, so the first load already
		// uses them.
		configWebSettings();
		initWebClients();
		webView.setInitialScale(100);
		rootView.setVisibility(View.INVISIBLE);
		
		Intent intent = getIntent();
		actionType = intent.getStringExtra("ACTION_TYPE");
		actionUrl = intent.getStringExtra("ACTION_EXTRA_URL");
		
		// The login and exit types build their own URLs and ignore ACTION_EXTRA_URL. Any other
		// type loads nothing, so the view stays invisible.
		if ("ACTION_EXTRA_LOGIN".equals(actionType)) {
			actionUrl = UrlBuilder.buildLoginPageUrl(instance);
			loadPage(actionUrl);
			AppUtils.log("login loadLogin:" + actionUrl);
		} else if ("ACTION_EXTRA_EXIT".equals(actionType)) {
			actionUrl = UrlBuilder.buildQuitPageUrl(SdkManager.getContext());
			loadPage(actionUrl);
			AppUtils.log("login loadExit:" + actionUrl);
		} else if ("ACTION_EXTRA_WEB".equals(actionType)) {
			loadPage(actionUrl);
		}
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View view) {
		if (closeButton == view) {
			AppUtils.log("login close");
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (rootView != null) {
			rootView.requestLayout();
		}
	}

	@Override
	protected void onDestroy() {
		if (loadingHelper != null) {
			loadingHelper.dismiss();
		}
		if(webView != null){
			// The view is blanked, its history cleared and it is detached from its parent before
			// destroy. Nulling the field makes loadPage's null check skip later loads.
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			webView.clearHistory();
			((ViewGroup)webView.getParent()).removeView(webView);
	        webView.destroy();
	        webView = null;
		}
		super.onDestroy();
		// This runs on every destruction while actionType is the login type, however the activity
		// ended.
		if("ACTION_EXTRA_LOGIN".equals(actionType)){
			SdkManager.cancelLogin();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The shown page is not reloaded. The new actionType only affects the cancelLogin check in
		// onDestroy.
		setIntent(intent);
		actionType = intent.getStringExtra("ACTION_TYPE");
		actionUrl = intent.getStringExtra("ACTION_EXTRA_URL");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
