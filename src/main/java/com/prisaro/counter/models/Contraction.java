/*
 * Stores contraction and water-broke events as rows of the CONTRACTION table through
 * ActiveAndroid, and also holds the queries and display formatting for those rows. A row with
 * startTime set and endTime still zero is running, and a row with both set is stopped. waterBroke
 * separates ordinary contractions from the water-broke marker. Identity is the uid string, so
 * equals and hashCode match events by uid rather than by database Id, and toString emits the row
 * as JSON through Gson.
 */
package com.prisaro.counter.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.prisaro.counter.R;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Contraction model - includes the following fields:
 * <p/>
 * number - serial number of event
 * duration - time between contraction start and end
 * startTime - time of contraction start
 * endTime - time of contraction end
 * waterBroke -  0 - common contraction 1 - water broke
 * uid - contraction unique id
 */

@Table(name = "CONTRACTION")
public class Contraction extends Model {


    /**
     * Codes for eventType; getLastNearestEventType only reads rows whose eventType is above zero,
     * so a CONTRACTION row is never its answer.
     */
    public static final int CONTRACTION = 0;
    public static final int WATER_BROKE = 1;

    /**
     * Shared static formatters that use the device's default time zone; Locale.US fixes the digits
     * and pattern symbols.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static final SimpleDateFormat shortTimeFormatter = new SimpleDateFormat("HH:mm", Locale.US);

    @SerializedName("number")
    @Column(name = "number")
    public int number = 0;

    @SerializedName("duration")
    @Column(name = "duration")
    public long duration = 0;

    @SerializedName("interval")
    @Column(name = "interval")
    public long interval = 0;

    @SerializedName("startTime")
    @Column(name = "startTime")
    public long startTime = 0;

    /**
     * Zero means the contraction has not been stopped yet; the active and stopped finders below
     * depend on that.
     */
    @SerializedName("endTime")
    @Column(name = "endTime")
    public long endTime = 0;

    @SerializedName("comment")
    @Column(name = "comment")
    public String comment = "";

    /**
     * The finders only query the values 0 and 1.
     */
    @SerializedName("waterBroke")
    @Column(name = "waterBroke")
    public int waterBroke = 0;

    @SerializedName("eventType")
    @Column(name = "eventType")
    public int eventType = 0;


    /**
     * Each new instance starts with a random UUID; setUid replaces it when an event must keep an
     * identity it already has.
     */
    @SerializedName("uid")
    @Column(name = "uid")
    public String uid = UUID.randomUUID().toString();

    public void setUid(String inputUid) {
        uid = inputUid;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Contraction)) return false;
        Contraction rhs = (Contraction) obj;

        // Two rows are equal when their uid strings match, whatever their database Id.
        return getUid().equals(rhs.getUid());
    }

    @Override
    public int hashCode() {
        // Hashes the same uid that equals compares, and a null uid hashes to 0.
        return getUid() != null ? getUid().hashCode() : 0;
    }

    public static Contraction getLastStoppedContraction() {

        // Both times set marks a finished contraction; newest start first, so this returns the
        // most recently started finished one, or null when there is none.
        return new Select().from(Contraction.class).where("startTime > 0 AND endTime > 0")
                .orderBy("startTime DESC").executeSingle();
    }

    public static Contraction getLastActiveContraction() {

        return new Select().from(Contraction.class).where("startTime > 0 AND endTime == 0")
                .orderBy("startTime DESC").executeSingle();
    }

    public static Contraction getFirst() {

        // The oldest ordinary contraction; water-broke rows are ignored.
        return new Select().from(Contraction.class).where("startTime > 0 AND waterBroke == 0")
                .orderBy("startTime ASC").executeSingle();
    }

    public static Contraction getLast() {

        return new Select().from(Contraction.class).where("startTime > 0 AND waterBroke == 0")
                .orderBy("startTime DESC").executeSingle();
    }

    public static Contraction getFirstWaterBroke() {

        return new Select().from(Contraction.class).where("startTime > 0 AND waterBroke == 1")
                .orderBy("startTime ASC").executeSingle();
    }

    public static int getContractionsCountPerPeriod(long periodEnd, int periodLength) {

        // Counts rows whose start falls in the closed window [periodEnd - periodLength,
        // periodEnd], in startTime's units. For example, periodEnd 900000 with periodLength 600000
        // counts starts from 300000 through 900000. The table name comes from ActiveAndroid's
        // metadata, so the raw SQL follows the @Table name.
        return SQLiteUtils.intQuery("SELECT COUNT(Id) FROM " + getTableName() +
                "  where startTime >= ? AND startTime <= ?", new String[]{String.valueOf(periodEnd - periodLength), String.valueOf(periodEnd)});
    }

    public static int getLastNearestEventType(long timestamp) {

        // Gives the eventType of the latest row with a non-zero type that started strictly before
        // timestamp; intQuery reads the first column of the first result row.
        return SQLiteUtils.intQuery("SELECT eventType FROM " + getTableName() +
                "  where eventType>0 AND startTime < ? ORDER BY startTime DESC", new String[]{String.valueOf(timestamp)});

    }

    public static Contraction getById(long id) {

        return new Select().from(Contraction.class).where("Id = ?", id).executeSingle();
    }

    public static Contraction getByUID(String uid) {

        return new Select().from(Contraction.class).where("uid = ?", uid).executeSingle();
    }

    public static List<Contraction> getAll() {

        return new Select()
                .from(Contraction.class)
                .orderBy("startTime ASC")
                .execute();
    }

    /**
     * Deletes the row with the newest startTime, of any type, and returns its uid, or null when
     * the table is empty.
     */
    public static String removeLast() {

        Contraction con = new Select()
                .from(Contraction.class)
                .orderBy("startTime DESC")
                .executeSingle();

        if (con != null) {
            String uid = con.getUid();
            con.delete();
            return uid;
        }
        return null;
    }

    public static void removeAll() {

        new Delete().from(Contraction.class).execute();
    }

    private static String getTableName() {
        return Cache.getTableInfo(Contraction.class).getTableName();
    }


    /**
     * Prints H:MM:SS, or MM:SS under an hour, and hours do not wrap. For example, 3723000 ms is
     * 3723 s, which gives seconds 3, minutes 62 % 60 = 2 and hours 1, printed as 1:02:03; 125000
     * ms prints 02:05. Zero gives an empty string.
     */
    public static String millisToTimeString(long millis) {

        if (millis == 0) {
            return "";
        }

        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (60 * 1000)) % 60;
        int hours = (int) (millis / (60 * 60 * 1000));

        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static String millisToTimeStringHoursMinutes(long millis, Context context) {

        if (millis == 0) {
            return "";
        }

        // Seconds are dropped, not rounded: 5399000 ms gives 1 hour and 29 minutes.
        long minutes = (millis / (60 * 1000)) % 60;
        int hours = (int) (millis / (60 * 60 * 1000));

        return context.getString(R.string.hrs_mins, hours, minutes);
    }

    public static String timestampToTimeString(long timestamp) {

        if (timestamp == 0) {
            return "";
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        return formatter.format(c.getTime());
    }

    public static String timestampToShortTimeString(long timestamp) {

        if (timestamp == 0) {
            return "";
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        return shortTimeFormatter.format(c.getTime());
    }

    public static String timestampToFullDateString(long timestamp, Context context) {

        if (timestamp == 0) {
            return "";
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);


        // These follow the device's locale and its 12/24-hour setting.
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        return dateFormat.format(c.getTime()) + " " + timeFormat.format(c.getTime());
    }

    public static Cursor fetchCursorForAll() {
        String tableName = Cache.getTableInfo(Contraction.class).getTableName();
        // Selects every column plus Id again under the name _id, which Android cursor adapters
        // require; the rows come unordered, and the caller must close the cursor.
        String sql =
                new Select(tableName + ".*, " + tableName + ".Id as _id")
                        .from(Contraction.class)
                        .toSql();
        SQLiteDatabase db = Cache.openDatabase();
        return db.rawQuery(sql, null);
    }


    @Override
    public String toString() {

        GsonBuilder gsonBuilder = new GsonBuilder();

        // Skipping final, transient and static fields keeps the constants and the shared
        // formatters out of the JSON.
        gsonBuilder.excludeFieldsWithModifiers(Modifier.FINAL,
                Modifier.TRANSIENT,
                Modifier.STATIC);

        return gsonBuilder.create().toJson(this);
    }
}
