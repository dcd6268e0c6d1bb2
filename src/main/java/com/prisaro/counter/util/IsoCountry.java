/*
 * Fetches a country string from a geoip endpoint at most once every 24 hours and caches it in the
 * default SharedPreferences, together with the time of the last successful lookup.
 */
package com.prisaro.counter.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prisaro.counter.api.Const;

public class IsoCountry {

    /**
     * Chosen at class load: the public lookup when no local server is configured, otherwise the
     * app's own base URL.
     */
    private static final String URL = Const.LOCAL_SERVER == null
            ? "https://www.geo-service.example/geoip/country.php" : Const.BASE_URL + "/geoip/country.php";

    private final SharedPreferences sharedPreferences;
    public static final String PREF_ISO_COUNTRY = "pref_iso_country";
    public static final String PREF_LAST_ISO_COUNTRY_FETCHED = "pref_last_iso_country_fetched";

    /**
     * 24*60*60*1000 = 86,400,000 ms.
     */
    private static final long RECHECK_PERIOD = 24 * 60 * 60 * 1000;

    public IsoCountry(Application application) {
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
    }

    public void fetch() {

        long lastFetch = sharedPreferences.getLong(PREF_LAST_ISO_COUNTRY_FETCHED, 0);

        long timePassed = System.currentTimeMillis() - lastFetch;

        // With no stored time, lastFetch is 0, so the first call always fetches.
        if (timePassed <= RECHECK_PERIOD)
            return;

        AsyncHttpPost asyncHttpPost = new AsyncHttpPost();
        asyncHttpPost.setListener(country -> {
            // Null or empty results store nothing, so the next call retries.
            if (country != null && !country.isEmpty()) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(PREF_LAST_ISO_COUNTRY_FETCHED, System.currentTimeMillis());
                editor.putString(PREF_ISO_COUNTRY, country);
                editor.apply();
            }
        });
        asyncHttpPost.execute(URL, "country");
    }
}
