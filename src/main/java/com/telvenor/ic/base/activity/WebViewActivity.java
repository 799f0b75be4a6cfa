/*
 * Shows a web page given by the "url" extra in a WebView created at runtime, with the "title"
 * extra in the header. Before any URL loads, both the first one and each link the page follows, a
 * background thread checks it with an HTTP HEAD request in getRespStatus and posts a message to
 * handler. On the main thread, handler then loads the URL, an error page or a disconnected page,
 * or hands .apk links to another app. Page start and finish messages show and hide the loading
 * overlay, and back steps through web history before closing.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.common.Constants;
import com.telvenor.ic.base.util.HttpUtil;
import com.telvenor.ic.base.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = LogUtil
			.makeLogTag(WebViewActivity.class);
	private static final int SIGNAL_LOADING_SHOW = 1000;
	private static final int SIGNAL_LOADING_DISMISS = 1001;
	private static final int SIGNAL_NO_CONNECTION = 1002;
	private static final int SIGNAL_ERROR = 1003;
	private static final int SIGNAL_NORMAL = 1004;
	LinearLayout layoutWebView;
	LinearLayout layoutLoading;

	WebView webView;

	/**
	 * Every view change happens here on the main thread; the checking threads only post messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case SIGNAL_LOADING_SHOW: {
					layoutLoading.setVisibility(View.VISIBLE);
					break;
				}
				case SIGNAL_LOADING_DISMISS: {
					layoutLoading.setVisibility(View.GONE);
					break;
				}
				case SIGNAL_NO_CONNECTION: {
					webView.loadUrl(Constants.URL_DISCONNECTED);
					break;
				}
				case SIGNAL_ERROR: {

					webView.loadUrl(Constants.URL_ERRORPAGE);
					break;
				}
				case SIGNAL_NORMAL: {
					String url = msg.getData().getString("url");
					// A link ending in .apk is not loaded in the page but passed to whichever app
					// handles ACTION_VIEW for it.
					if (url.endsWith(".apk")) {
						webView.stopLoading();
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
								startActivity(intent);
					} else {
						if (url.startsWith("push://")) {
							url = url.replace("push://", "http://");
						}
						webView.loadUrl(url);
					}
					break;
				}
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_webview);
		String title = getIntent().getStringExtra("title");
		final String url = getIntent().getStringExtra("url");

		// Titles shorter than 12 characters use the normal title view, and longer ones use the
		// long title view.
		if (title.length() < 12) {
			findViewById(R.id.text_title_long).setVisibility(View.GONE);
			TextView tvTitle = (TextView) findViewById(R.id.text_title);
			tvTitle.setText(title);
		} else {
			findViewById(R.id.text_title).setVisibility(View.GONE);
			TextView tvTitleLong = (TextView) findViewById(R.id.text_title_long);
			tvTitleLong.setText(title);
		}

		layoutLoading = (LinearLayout) findViewById(R.id.layout_loading);
		layoutWebView = (LinearLayout) findViewById(R.id.layout_webview);

		// The application context is used to build the WebView, and onDestroy removes it from the
		// layout and destroys it.
		webView = new WebView(getApplicationContext());

		layoutWebView.addView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String weburl) {

				// Returning true stops the WebView from loading the link itself; the handler loads
				// it after the check.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						if (getRespStatus(weburl)) {
							Message msg = new Message();
							msg.what = SIGNAL_NORMAL;
							Bundle bundle = new Bundle();
							bundle.putString("url", weburl);
							msg.setData(bundle);
							handler.sendMessageDelayed(msg, 100);
						} else if (HttpUtil.isConnected(context)) {
							handler.sendEmptyMessageDelayed(SIGNAL_ERROR, 100);
						} else {
							handler.sendEmptyMessageDelayed(SIGNAL_NO_CONNECTION,
									100);
						}
					}
				});
				thread.start();
				return true;
			}

			@Override
			public void onPageStarted(WebView view, final String url,
									  Bitmap favicon) {
				handler.sendEmptyMessage(SIGNAL_LOADING_SHOW);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				handler.sendEmptyMessage(SIGNAL_LOADING_DISMISS);

				super.onPageFinished(view, url);
			}
		});
		// Consuming the long press keeps the WebView's default long-press handling from running.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		// Pages reach JavaScriptInterface through the global "android" object.
		webView.addJavascriptInterface(new JavaScriptInterface(), "android");

		// When the activity is recreated, the saved web state is restored instead of checking and
		// loading the URL again.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (getRespStatus(url)) {
						Message msg = new Message();
						msg.what = SIGNAL_NORMAL;
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						msg.setData(bundle);
						handler.sendMessageDelayed(msg, 100);
					} else if (HttpUtil.isConnected(context)) {
						// On failure an error page is loaded if a connection exists, and the
						// disconnected page otherwise.
						handler.sendEmptyMessageDelayed(SIGNAL_ERROR, 1000);
					} else {
						handler.sendEmptyMessageDelayed(SIGNAL_NO_CONNECTION,
								1000);
					}
				}
			});
			thread.start();
		}

		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back goes to the previous web page when there is one; otherwise the activity handles the
		// key as usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
		}

	}

	private boolean getRespStatus(String url) {

		boolean resStatus = true;
		if (url.startsWith("http://")) {
			try {
				HttpHead httpHead = new HttpHead(url);
				HttpClient client = new DefaultHttpClient();

				if (client != null) {

					HttpResponse resp = client.execute(httpHead);
					int statuscode = resp.getStatusLine().getStatusCode();
					String statusCodeStr = String.valueOf(statuscode);
					if (statusCodeStr.startsWith("4")
							|| statusCodeStr.startsWith("5")) {
						resStatus = false;
					}
				} else {
					resStatus = false;
				}

			} catch (IOException e) {
				LogUtil.e(TAG, e.getMessage());
				resStatus = false;
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				resStatus = false;
			}
		}

		return resStatus;
	}

	@Override
	protected void onDestroy() {
		// The WebView is removed from its parent before it is destroyed.
		layoutWebView.removeAllViews();
		webView.destroy();
		super.onDestroy();
	}

	public class JavaScriptInterface {
		@JavascriptInterface
		public void netWorkSetting() {
			// Opens the system wireless settings screen.
			startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
		}
	}
}
