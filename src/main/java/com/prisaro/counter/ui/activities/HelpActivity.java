/*
 * Shows help text rendered from an HTML string resource, under the same custom action bar used
 * elsewhere. It also builds an AdController over three ad containers, flagged by whether the
 * stored country code is RU. An ad is loaded only when ads are not disabled and either
 * MainActivity's ad-free period has passed or one of two stored channel values is not "0".
 */
package com.prisaro.counter.ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.prisaro.counter.R;
import com.prisaro.counter.controller.AdController;
import com.prisaro.counter.util.Util;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener{

    private AdController mAdController;

    int noADS = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference is null, and the null check below treats it as not RU.
        String isoCountryName = preferences.getString("pref_iso_country", null);

        // The controller is built on every open, but it only fetches an ad when loadAd is called
        // below.
        mAdController = new AdController(this, findViewById(R.id.adView), findViewById(R.id.adViewYa),
                findViewById(R.id.native_ad_container),
                isoCountryName != null && isoCountryName.equals("RU"));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.activity_action_bar);
            getSupportActionBar().setElevation(0);
            TextView title = getSupportActionBar().getCustomView().findViewById(R.id.title);
            title.setText(R.string.action_help);
            ImageView back = getSupportActionBar().getCustomView().findViewById(R.id.back);
            back.setOnClickListener(v -> onBackPressed());
        }


        Context context = getApplicationContext();

        // A stored value other than 0 skips the ad check entirely.
        noADS = PreferenceManager.getDefaultSharedPreferences(this).getInt("noADS",0);

        TextView txtHelp = findViewById(R.id.txtHelp);
        // The help string holds HTML markup, and Html.fromHtml turns it into styled text for the
        // TextView.
        txtHelp.setText(Html.fromHtml(this.getResources().getString(R.string.contraction_help)));

        if (noADS == 0) {
            // Within the ad-free period after installation, ads still load if either channel value
            // returned by Util differs from "0".
            if (Util.isTimeMillisFromInstallationPassed(context, MainActivity.AD_FREE_PERIOD_MILLIS)
                    || !Util.getRxChannel(context).equals("0") || !Util.getTxChannel(context).equals("0")) {

                mAdController.loadAd();
            }
        }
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

    @Override
    public void onClick(View v) {

    }
}
