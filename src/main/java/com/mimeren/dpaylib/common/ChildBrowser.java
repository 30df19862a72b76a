package com.mimeren.dpaylib.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mimeren.dpaylib.Dpay;
import com.mimeren.dpaylib.Order;
import com.mimeren.dpaylib.OrderState;
import com.mimeren.dpaylib.providers.Alipay;
import com.mimeren.dpaylib.providers.Tenpay;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Shows the pay pages in a full screen dialog holding a WebView and a
 * progress bar.
 */
public class ChildBrowser {
	/**
	 * Passed to the callbacks, and used by JSInterface.onPageReturn to build the OrderState.
	 */
	private Order order;
	private Dpay.Callback callback;
	private Activity activity;
	private Dialog dialog;
	private WebView webview;
	private ProgressBar bar;
	protected static final String LOG_TAG = "ChildBrowser";
	/**
	 * Stays null until setAppkey is called; it is passed into the OrderState built in
	 * onPageReturn.
	 */
	private String appKey = null;

	/**
	 * Constructor.
	 */
	public ChildBrowser(Activity activity, Dpay.Callback callback, Order order) {
		this.activity = activity;
		this.callback = callback;
		this.order = order;
	}

	public void setAppkey(String appkey) {
		this.appKey = appkey;
	}

	void setActivity(Activity activity) {
		this.activity = activity;
	}

	void setCallback(Dpay.Callback callback) {
		this.callback = callback;
	}

	/**
	 * Displays the modal dialog Dpay WebView with the web page located at the
	 * specified URL.
	 * 
	 * @param url
	 *            The url to load in the dialog.
	 */
	public String showWebPage(final String url) {
		// The views are built inside a Runnable given to runOnUiThread, so showWebPage can return
		// before the dialog exists, and dialog and webview stay null until run() has executed.
		Runnable runnable = new Runnable() {
			// Converts dp to pixels with the display density, so 20 dp at density 2.0 gives 40 px;
			// the cast truncates any fraction.
			private int dpToPixels(int dipValue) {
				return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
						activity.getResources().getDisplayMetrics());
			}

			public void run() {
				// Let's create the main dialog
				dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar) {
					// Acts only on a tracked, uncanceled back key-up. It steps back in the WebView
					// history when it can; otherwise onBackPressed cancels this cancelable dialog,
					// which fires the dismiss listener. It returns true only for the back key.
					public boolean onKeyUp(int keyCode, KeyEvent event) {
						boolean ret = false;
						if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
							if (webview.canGoBack()) {
								webview.goBack();
							} else
								this.onBackPressed();
							ret = true;
						}
						return ret;
					}
				};
				dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(true);
				// Reports onPayUIDismissed whenever the dialog closes while this listener is set;
				// destroy removes it first, so closing from code does not report.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						Log.d(LOG_TAG, "pay dialog dismissed.");
						callback.onPayUIDismissed(order);
					}
				});
				// Main container layout
				final RelativeLayout main = new RelativeLayout(activity);
				// Toolbar layout
				RelativeLayout toolbar = new RelativeLayout(activity);
				int toolbarHeight = dpToPixels(20);

				RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				toolbarLayoutParams.leftMargin = 0;
				toolbarLayoutParams.topMargin = 0;
				toolbarLayoutParams.height = toolbarHeight;
				toolbar.setLayoutParams(toolbarLayoutParams);
				toolbar.setGravity(Gravity.CENTER_HORIZONTAL);
				// Construct the progress bar
				bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
				LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				barLayoutParams.leftMargin = dpToPixels(0);
				barLayoutParams.height = dpToPixels(4);
				bar.setLayoutParams(barLayoutParams);
				// Starts the bar at a random value from 0 to 79 (Math.random() is below 1, times
				// 80, truncated). onProgressChanged replaces it once loading reports progress.
				bar.setProgress((int) (Math.random() * 80));
				bar.setVisibility(View.VISIBLE);

				// Construct the Dpay web view feature
				webview = new WebView(activity);
				webview.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));
				webview.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						ChildBrowser.this.bar.setProgress(newProgress);
					}

					public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
						boolean ret = true;
						if (message != null && message.indexOf("dpay://android/") == 0) {
							Pattern p = Pattern.compile("^dpay://android/([a-zA-Z0-9]+)/(.*)$",
									Pattern.DOTALL | Pattern.MULTILINE);
							Matcher m = p.matcher(message);
							String method = null, param = null;
							if (m.find() && m.groupCount() >= 2) {
								method = m.group(1);
								param = m.group(2);
							}
							// A message with the prefix that does not match, such as one with no
							// slash after the method, falls back to the default alert handling.
							if (method == null) {
								Log.w("dpay", "webview onjsalert for url: " + url + " with message: " + message);
								return super.onJsAlert(view, url, message, result);
							} else if ("dissmiss".equals(method)) {
								new JSInterface(callback, ChildBrowser.this).dismiss();
								return ret;
							} else if ("onPageReturn".equals(method)) {
								new JSInterface(callback, ChildBrowser.this).onPageReturn(param);
								return ret;
							} else if ("alipay".equals(method)) {
								new JSInterface(callback, ChildBrowser.this).alipay(param);
							} else if ("wpay".equals(method)) {
								new JSInterface(callback, ChildBrowser.this).wpay(param);
							} else if ("tenpay".equals(method)) {
								new JSInterface(callback, ChildBrowser.this).tenpay(param);
							} else {
								Log.w("dpay", "no method found for dpay js alert");
								return false;
							}
							return ret;
						}
						Log.w("dpay", "webview onjsalert for url: " + url + " with message: " + message);
						ret = super.onJsAlert(view, url, message, result);
						return ret;
					}
				});
				WebViewClient client = new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						// The bar is shown from onPageStarted until the page finishes, including
						// pages that loadUrl brings up later.
						bar.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						bar.setVisibility(View.VISIBLE);
						Log.d("dpay", "dpay open url: " + url);
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						// Any load error replaces the page with an error page bundled in the app's
						// assets.
						view.loadUrl("file:///android_asset/dpaylib/errpage/error.html");
					}

					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
						// Never load pay pages over a connection with an invalid certificate
						handler.cancel();
					}

				};
				webview.setWebViewClient(client);
				WebSettings settings = webview.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				settings.setPluginsEnabled(true);
				settings.setDomStorageEnabled(true);
				// Caching is off, so each pay page is fetched again from the network.
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				settings.setAppCacheEnabled(false);
				webview.setId(6);

				webview.getSettings().setLoadWithOverviewMode(true);
				webview.getSettings().setUseWideViewPort(true);
				webview.requestFocus();
				webview.requestFocusFromTouch();
				// The "dpay" interface is registered only on API 17 and later; on older versions,
				// pages can reach JSInterface only through the alert route above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					webview.addJavascriptInterface(new JSInterface(callback, ChildBrowser.this), "dpay");
				}
				webview.loadUrl(url);

				// Add our webview to the main layout
				main.addView(webview);
				// Add the bar
				main.addView(bar);

				// Copies the window's current attributes so that only width and height change;
				// they are applied after show().
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.FILL_PARENT;
				lp.height = WindowManager.LayoutParams.FILL_PARENT;

				dialog.setContentView(main);
				dialog.show();
				dialog.getWindow().setAttributes(lp);
			}
		};
		activity.runOnUiThread(runnable);
		return "";
	}

	/**
	 * Shows the dialog again, since destroy only dismisses it, and loads the URL into the same
	 * WebView. It needs showWebPage's Runnable to have run, or dialog is null.
	 */
	public void loadUrl(String url) {
		dialog.show();
		assert webview != null;
		webview.loadUrl(url);
	}

	/**
	 * Clears the dismiss listener before dismissing, so closing from code does not call
	 * onPayUIDismissed; the WebView is kept for a later loadUrl.
	 */
	void destroy() {
		this.dialog.setOnDismissListener(null);
		this.dialog.dismiss();
	}

	/**
	 * Backs both the alert commands, which each create a new instance, and the "dpay" interface
	 * registered on the WebView.
	 */
	static class JSInterface {
		private ChildBrowser browser;
		private Dpay.Callback callback;

		public JSInterface(Dpay.Callback callback, ChildBrowser browser) {
			this.callback = callback;
			this.browser = browser;
		}

		public void dismiss() {
			browser.destroy();
		}

		/**
		 * Closes the dialog, then builds an OrderState from the page's string plus the order and
		 * appKey. On a JSON or parse failure it reports onPayUIDismissed instead, so the callback
		 * still hears about the order.
		 */
		public void onPageReturn(String orderState) {
			browser.destroy();
			try {
				callback.onPayFinished(new OrderState(orderState, browser.order, browser.appKey));
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onPayUIDismissed(browser.order);
			} catch (ParseException e) {
				e.printStackTrace();
				callback.onPayUIDismissed(browser.order);
			}
		}

		public void alipay(String payMsg) {
			// Passes this browser along so Alipay can load the result or failure page back into
			// it.
			new Alipay(this.browser.activity, this.browser).alipay(payMsg);
		}

		public void wpay(String msg) {
		}

		public void tenpay(String msg) {
			// Tenpay also receives this browser, for the same reason.
			new Tenpay(this.browser.activity, this.browser).pay(msg);
		}

	}

}
