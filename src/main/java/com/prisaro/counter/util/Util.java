/*
 * Groups static helpers that mostly read and write the app's default SharedPreferences: one-time
 * flags, channel strings, an install timestamp and string lists kept as JSON array text. It also
 * holds small parsing, JSON, pixel and random-number helpers. Each method fetches the preferences
 * itself, so callers need only a Context. The list helpers build on getStringArrayPref and
 * setStringArrayPref by reading the whole list, changing it and writing it back.
 */
package com.prisaro.counter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prisaro.counter.api.Const;
import com.prisaro.counter.events.UIEventTrialPeriodExpired;

import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Util {
    public static final String URL_CHANNEL = Const.BASE_URL + "/";
    public static final String URL_POST = Const.BASE_URL + "/post/";
    public static final String URL_HISTORY = Const.BASE_URL + "/history/";
    public static final String URL_WS = Const.WS_BASE_URL + "/";
    /**
     * Same string getRxChannel and getTxChannel return when no channel is stored.
     */
    public static final String DISABLED = "0";

    static public Boolean isImportPerformed(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("importPerformed", false);
    }

    static public void setImportPerformed(Context context) {
        // Posts UIEventTrialPeriodExpired before writing the flag, as setTrialExpired does;
        // commit() writes synchronously, so the flag is stored when this returns.
        EventBus.getDefault().post(new UIEventTrialPeriodExpired());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("importPerformed", true);
        editor.commit();
    }

    static public Boolean isTrialExpired(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("trialExpired", false);
    }

    static public void setTrialExpired(Context context) {
        EventBus.getDefault().post(new UIEventTrialPeriodExpired());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("trialExpired", true);
        editor.commit();
    }

    static public Boolean isFullVersion(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // True only for a stored int 1 under "noADS"; an absent key reads as 0.
        return sharedPreferences.getInt("noADS", 0) == 1;
    }

    static public String getRxChannel(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("rxChannel", "0");
    }

    static public String getTxChannel(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("txChannel", "0");
    }

    static public void setRxChannel(Context context, String rxChannel) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("rxChannel", rxChannel);
        editor.commit();
    }

    static public void setTxChannel(Context context, String txChannel) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("txChannel", txChannel);
        editor.commit();
    }

    /**
     * Stores the list as JSON array text, so a list of a and b becomes ["a","b"]; an empty list
     * writes null, which removes the key.
     */
    static public void setStringArrayPref(Context context, String key, ArrayList<String> values) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONArray arrayJSON = new JSONArray();
        for(int i = 0; i < values.size(); i++)
            arrayJSON.put(values.get(i));
        if(!values.isEmpty()) {
            editor.putString(key, arrayJSON.toString());
        } else
            editor.putString(key, null);
        editor.commit();
    }

    /**
     * Never returns null: a missing key gives an empty list, and malformed JSON is logged and also
     * gives an empty list because the parse fails before any element is added. Non-string elements
     * come back via optString, so 5 becomes "5".
     */
    public static ArrayList<String> getStringArrayPref(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sharedPreferences.getString(key, null);
        ArrayList<String> result = new ArrayList<>();
        if (json != null) {
            try{
                JSONArray arrayJSON = new JSONArray(json);
                for(int i = 0; i < arrayJSON.length(); i++)
                    result.add(arrayJSON.optString(i));
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
        return result;
    }

    /**
     * Reads the whole list, appends, and writes it all back, so duplicates are allowed.
     */
    static public void appendStringToStringArrayPref(Context context, String key, String value) {
        ArrayList<String> stringsArray = getStringArrayPref(context, key);
        stringsArray.add(value);
        Timber.d(stringsArray.toString());
        setStringArrayPref(context, key, stringsArray);
    }

    static public void removeLastFromStringArrayPref(Context context, String key) {
        ArrayList<String> stringsArray = getStringArrayPref(context, key);
        // The list must be non-empty: with nothing stored, remove(-1) throws
        // IndexOutOfBoundsException.
        stringsArray.remove(stringsArray.size() - 1);
        setStringArrayPref(context, key, stringsArray);
    }

    static public void removeStringFromStringArrayPref(Context context, String key, String value) {
        ArrayList<String> stringsArray = getStringArrayPref(context, key);
        // remove(Object) drops only the first equal entry and leaves the list unchanged if none
        // matches.
        stringsArray.remove(value);
        setStringArrayPref(context, key, stringsArray);
    }

    static public void clearAllStringArrayPref(Context context, String key) {
        setStringArrayPref(context, key, new ArrayList<String>());
    }

    /**
     * Returns 0 for null, non-numeric or out-of-range text, e.g. "12" gives 12 and "12a" gives 0,
     * so a result of 0 cannot tell "0" from bad input.
     */
    static public int tryParseInt(String string) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return 0;
        }

    }

    /**
     * Builds a command string such as {"action":"removeLast","removeTimestamp":1000}.
     */
    public static String removeLastCommand(long removeTimestamp){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "removeLast");
            jsonObject.put("removeTimestamp", removeTimestamp);
        } catch (JSONException e) {
            Timber.e(e);
        }

        return jsonObject.toString();
    }

    public static Long getInstallationTimeMillis(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong("installationTimeMillis", 0);
    }

    /**
     * Measures from the stored install time; if none is stored it counts from 0, so any realistic
     * millis passes. Example: installed 4 days ago with millis of 3 days (259,200,000) gives true.
     */
    public static Boolean isTimeMillisFromInstallationPassed(Context context, long millis){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long installationTimeMillis = sharedPreferences.getLong("installationTimeMillis", 0);

        long currentTimeMillis = System.currentTimeMillis();
        return (currentTimeMillis - installationTimeMillis) >= millis;

    }

    /**
     * Only the first call records now; later calls return the stored time. apply() writes in the
     * background, but the value is visible to readers at once.
     */
    public static Long setInstallationTimeMillis(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long installationTimeMillis = sharedPreferences.getLong("installationTimeMillis", 0);
        if (installationTimeMillis == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            installationTimeMillis = System.currentTimeMillis();
            editor.putLong("installationTimeMillis", installationTimeMillis);
            editor.apply();
        }
        return installationTimeMillis;
    }

    static public int convertDpToPixel(float dp, Context context){
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds the result: 3dp at density 1.5 gives 4.5 + 0.5 =
        // 5.0, so 5 pixels.
        return (int) (dp * scale + 0.5);
    }

    static public int randInt(int min, int max) {
        final Random rand = new Random();
        // Both bounds are inclusive: randInt(1, 6) calls nextInt(6), giving 0..5, then adds 1. A
        // max below min makes nextInt throw IllegalArgumentException.
        return rand.nextInt((max - min) + 1) + min;
    }
}
