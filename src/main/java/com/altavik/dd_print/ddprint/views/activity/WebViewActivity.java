/*
 * Loads the "url" extra into the layout's WebView, and the toolbar's navigation icon closes the
 * screen.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebViewClient;

import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.views.widget.WebView;

/**
 * Shows the page at extra "url".
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = (WebView) findViewById(R.id.webView);
        // For a standard WebView, a plain WebViewClient keeps followed links loading inside this
        // view rather than in an external app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
