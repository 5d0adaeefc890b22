/*
 * start packs the URL and a JavaScript switch into the intent, and onCreate reads them back,
 * enables JavaScript only when asked and loads the URL.
 */
package com.dalvevo.android.internal.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvevo.android.R;

/**
 * Shows one URL in a WebView, such as the web registration page.
 */
public class WebViewActivity extends CoreActivity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_JAVASCRIPT = "javascript";

    public static void start(Activity activity, boolean javaScriptEnabled, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(EXTRA_JAVASCRIPT, javaScriptEnabled);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold a WebView with id web_view, or findViewById gives null and the next
        // line throws.
        setContentView(R.layout.activity_webview);
        WebView webView = findViewById(R.id.web_view);
        // Defaults to false, so an intent built without start runs with JavaScript off.
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra(EXTRA_JAVASCRIPT, false));
        // Links stay inside this screen instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        // The URL is loaded as passed, with no check on its scheme or host.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
