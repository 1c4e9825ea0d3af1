/*
 * Shows, in a WebView, the page whose address arrives in the "url" intent extra, and tears the
 * WebView down when the activity is destroyed.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ClassRoundVideoUrlActivity extends Activity{
    private String videoUrl;
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classround_videourl);
        videoUrl = getIntent().getStringExtra("url");
        webView = (WebView)findViewById(R.id.webView);
        webView.loadUrl(videoUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any load before destroy; webView must not be used after this.
        webView.stopLoading();
        webView.destroy();
    }
}
