/*
 * Builds the articles screen entirely in code: a WebView is the whole content view, the support
 * action bar is given a custom layout with a title and a back image, and the page is loaded last.
 * The custom bar is configured only when the theme supplies a support action bar.
 */
package com.prisaro.counter.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.prisaro.counter.R;

/**
 * Articles screen: shows the articles page in a WebView.
 */
public class WebViewActivity extends AppCompatActivity {

    static final String ARTICLES_URL = "https://developer.example/articles/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the page still loads, only without the custom title and back
        // image.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            // setDisplayOptions replaces the whole set of display flags, leaving only the
            // custom-view flag on.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.activity_action_bar);
            actionBar.setElevation(0);
            // Title and back are looked up in the inflated custom bar view, because the activity's
            // own content is just the WebView.
            TextView title = actionBar.getCustomView().findViewById(R.id.title);
            title.setText(R.string.action_articles);
            ImageView back = actionBar.getCustomView().findViewById(R.id.back);
            // The back image gives the same result as the system back key.
            back.setOnClickListener(v -> onBackPressed());
        }

        webView.loadUrl(ARTICLES_URL);
    }
}
