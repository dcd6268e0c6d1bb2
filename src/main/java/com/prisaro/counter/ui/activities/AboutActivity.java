/*
 * Shows the about screen with a custom action bar, a version label and a link button. The bar's
 * back icon behaves like the system back action, and the button handler opens a web page in
 * whatever app handles a view intent.
 */
package com.prisaro.counter.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.prisaro.counter.R;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AboutActivity extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        // The action bar can be absent under some themes, so all custom bar setup is skipped when
        // it is null.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.activity_action_bar);
            getSupportActionBar().setElevation(0);
            TextView title = getSupportActionBar().getCustomView().findViewById(R.id.title);
            title.setText(R.string.action_about);
            ImageView back = getSupportActionBar().getCustomView().findViewById(R.id.back);
            back.setOnClickListener(v -> onBackPressed());
        }


        TextView versionText = findViewById(R.id.txtVersion);
        // The label is built from constants, so it always reads v.4.9.49 whatever the installed
        // package version is.
        versionText.setText("v.4.9." + String.valueOf(49));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Both paths defer to the superclass, so the home item gets only default handling.
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Takes a View so that it matches the signature Android requires for handlers named in a
     * layout's onClick attribute.
     */
    public void goToPervenez(View view) {
        Uri uri = Uri.parse("https://developer.example/");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
