/*
 * Shows a web page inside a fixed-size dialog. The caller sets the URL with setRequestUrl before
 * the dialog is first shown. onCreate then inflates a layout looked up by resource name, wires a
 * close button and configures the WebView with caching off and JavaScript on, then loads that URL.
 * A WebViewClient keeps link navigation inside the view and shows a progress bar while each page
 * loads.
 */
package com.cybelix.game.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cybelix.game.android.UIUtil;

public class WebDialog extends Dialog {
  private static final String TAG = WebDialog.class.getSimpleName();

  private String boardUrl = null;

  /**
   * Holds the constructor's context cast to Activity, so a context that is not an Activity makes
   * the constructor throw ClassCastException.
   */
  private Activity mContext = null;
  
  public WebDialog(Context context, int theme) {
    super(context, theme);
    mContext = (Activity)context;
  }

  /**
   * onCreate reads this value once to load the page, so it must be set before the first show;
   * changing it afterwards does not reload the view.
   */
  public void setRequestUrl(String url) {
    this.boardUrl = url;
  }
  
  /**
   * Looks resources up by name at run time in the app's own package; getIdentifier returns 0 when
   * no resource of that name and type exists.
   */
  private int getResId(String name, String defType) {
    return mContext.getResources().getIdentifier(name, defType, mContext.getPackageName());
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View v =
        View.inflate(getContext(), getResId("board_layout", "layout"), null);
    setContentView(v);

    WebView webView =
        (WebView) v.findViewById(getResId("board_webview", "id"));
    // Declared final because the anonymous WebViewClient below toggles its visibility.
    final ProgressBar progressBar = (ProgressBar) v.findViewById(getResId("my_progress", "id"));
    Button btn = (Button) v.findViewById(getResId("board_close", "id"));
    btn.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    WebSettings settings = webView.getSettings();
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setAppCacheEnabled(false);
    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    webView.requestFocus();
    webView.requestFocusFromTouch();
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setWebViewClient(new WebViewClient() {
      // Loading the URL in this same view and returning true keeps followed links inside the
      // dialog instead of passing them to another app.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
      }      

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progressBar.setVisibility(View.VISIBLE);
        Log.d(TAG, "board open url: " + url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.INVISIBLE);
      }
    });
    webView.loadUrl(boardUrl);

    // Runs after setContentView, with 430 by 330 passed through UIUtil.dipToPixels, so the dialog
    // has a fixed size.
    getWindow().setLayout(UIUtil.dipToPixels(mContext, 430), UIUtil.dipToPixels(mContext, 330));
  }

  @Override
  public void show() {
    // The guard makes a repeated show call on a visible dialog do nothing.
    if (!isShowing()) {
      super.show();
    }
  }
}
