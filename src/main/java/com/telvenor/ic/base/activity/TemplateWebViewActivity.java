/*
 * Displays an HTML string passed as the "urldata" extra in a WebView built in code. Back steps
 * through the WebView's history before the screen finishes.
 */
package com.telvenor.ic.base.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;

public class TemplateWebViewActivity extends BaseActivity implements View.OnClickListener{
    private WebView webView=null;
    LinearLayout layoutLoading;
    LinearLayout layoutWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        String data=this.getIntent().getStringExtra("urldata");
        layoutLoading=(LinearLayout)findViewById(R.id.layout_loading);
        layoutWebView=(LinearLayout)findViewById(R.id.layout_webview);
        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        // The WebView uses the application context and is added in code, so onDestroy can detach
        // it and destroy it.
        webView= new WebView(this.getApplicationContext());
        layoutWebView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The extra is page content, not an address, so it is loaded as data with an empty base
        // URL.
        webView.loadDataWithBaseURL("", data, "text/html", "utf-8", "");

    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy() is called.
        layoutWebView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btn_left){
            // Back first goes back through pages opened inside the WebView, and finishes only when
            // there is no history left.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

}
