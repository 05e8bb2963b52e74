/*
 * Shows a web page inside the app. initView sets the title bar from the Intent's title extra and
 * sets up the WebView with JavaScript and DOM storage on. initData then loads the Intent's URL
 * into that WebView, and onDestroy destroys it.
 */
package com.teldavo.ble.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.ui.base.BaseActivity;

/**
 * In-app browser: loads the Intent extra WEB_URL in a WebView under the app's title bar, titled
 * with WEB_TITLE (the app name when absent).
 */
public class CommonWebActivity extends BaseActivity {

    /**
     * Intent extra keys that a caller fills before starting this activity.
     */
    public static final String WEB_TITLE = "web_title";
    public static final String WEB_URL = "web_url";

    private WebView webView;

    @Override
    protected int attachLayoutRes() {
        return R.layout.activity_common_web;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        FrameLayout flTopBack = findViewById(R.id.fl_top_back);
        ImageView ivTopBack = findViewById(R.id.iv_top_back);
        TextView tvTopTitle = findViewById(R.id.tv_top_title);
        TextView tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        String title = getIntent().getStringExtra(WEB_TITLE);
        // Passing "" leaves the right-hand title empty.
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title, "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(v -> finishActivity());

        webView = findViewById(R.id.wv_common_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this WebView instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        // Relies on webView having been set in initView; a missing or empty URL loads nothing and
        // leaves the page blank.
        String url = getIntent().getStringExtra(WEB_URL);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
