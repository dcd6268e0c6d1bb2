/*
 * Models either one timed contraction, linked backwards to the one before it, or a free-text
 * notice, and turns each finished contraction into an alert event code. A live contraction takes
 * its start time and a number from the static instanceCounter when constructed. stop() then
 * records end, duration and interval from the previous start, classifies the contraction through
 * analyzeEvent, and suppresses a code equal to the static lastEvent. The JSON constructor and
 * toString exchange records tagged by an "action" field. JSON-built objects have no previous link
 * and leave instanceCounter unchanged.
 */
package com.prisaro.counter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Contraction implements Serializable {

    private static final long serialVersionUID = 5268177464557356482L;
    /**
     * Event codes returned by stop(); 0 means nothing to report. Each code is bound to its rule
     * only by analyzeEvent, and to its message only by getEventMessageRes.
     */
    public static final int EVENT_INT_20_MIN = 1;
    public static final int EVENT_INT_10_MIN = 2;
    public static final int EVENT_INT_5_MIN = 3;
    public static final int EVENT_INT_3_MIN = 4;
    public static final int EVENT_5_PER_HOUR = 5;
    public static final int EVENT_20_PER_HOUR = 6;
    public static final int EVENT_DUR_30_SEC = 7;
    public static final int EVENT_DUR_LESS_30_SEC_ON_FIRST = 8;
    public static final int EVENT_INT_MORE_30_MIN = 9;
    public static final int EVENT_3_PER_10_MIN = 10;
    /**
     * Millisecond units, so HOUR is 3,600,000.
     */
    private static final int SEC = 1000;
    private static final int MIN = 60 * SEC;
    private static final int HOUR = MIN * 60;
    /**
     * Each live contraction increments this, so it equals the number of the newest one;
     * getContractionsCountPerPeriod counts back from it.
     */
    public static int instanceCounter = 0;
    /**
     * Formats wall-clock times as 24-hour text in the default time zone; it is shared by all
     * instances.
     */
    static final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * The last code stop() reported, shared across instances.
     */
    public static int lastEvent = 0;
    static String TAG = "Contraction";
    /**
     * Zero means "not set". The string getters return "" for any value that is not positive.
     */
    private long startTimestamp = 0;
    private long endTimestamp = 0;
    private long duration = 0;
    private long interval = 0;
    private String notice;
    /**
     * A positive value marks a notice record, and toString uses it to choose "contractionNotice".
     */
    private long noticeTimestamp = 0;
    private int number;
    private Contraction previousContraction;

    /**
     * Numbering is global, so the first live contraction after the process starts gets number 1.
     */
    public Contraction(Contraction prevContraction) {
        previousContraction = prevContraction;
        startTimestamp = Calendar.getInstance().getTimeInMillis();
        number = ++instanceCounter;
    }

    /**
     * Number and start stay 0, so getNumberString and getStartTimestampString give "" for notices.
     */
    public Contraction(String prevNotice) {
        notice = prevNotice;
        noticeTimestamp = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * An unknown action leaves every field at its default. A missing key stops the branch after
     * the fields already read, and the error is logged.
     */
    public Contraction(JSONObject obj) {
        try {
            String type = obj.getString("action");
            if (type.equals("contractionNotice")) {
                notice = obj.getString("notice");
                noticeTimestamp = obj.getLong("noticeTimestamp");
            } else if (type.equals("contractionStart")) {
                startTimestamp = obj.getLong("startTimestamp");
                number = obj.getInt("number");
            } else if (type.equals("contractionStop")) {
                startTimestamp = obj.getLong("startTimestamp");
                number = obj.getInt("number");
                duration = obj.getLong("duration");
                interval = obj.getLong("interval");
                endTimestamp = obj.getLong("endTimestamp");
            }
        } catch (JSONException e) {
            Timber.e(e);
        }

    }

    public Contraction getPreviousContraction() {
        return previousContraction;
    }

    /**
     * Recurses back while the previous contraction started within period before event_timestamp,
     * and counts from the oldest one found to instanceCounter. Example: newest is 7, contractions
     * 6 and 5 fall inside the window and 4 does not, so c ends at 5 and the result is 7-5+1 = 3.
     * The count assumes numbers run consecutively up to instanceCounter.
     */
    private int getContractionsCountPerPeriod(long event_timestamp, Contraction c, int period) {
        Contraction prevContraction = c.previousContraction;
        if (prevContraction != null && event_timestamp - prevContraction.startTimestamp < period) {
            return getContractionsCountPerPeriod(event_timestamp, prevContraction, period);
        } else {
            return Contraction.instanceCounter - c.number + 1;
        }
    }

    /**
     * The first matching rule wins, so the order matters. Duration rules come before interval
     * rules. Exactly 30 s on contraction 1 gives EVENT_DUR_LESS_30_SEC_ON_FIRST.
     */
    private int analyzeEvent() {
        int result = 0;
        long duration = getDuration();
        long interval = getInterval();
        int number = getNumber();
        // Interval is 0 for a first contraction, so every interval rule is skipped for it.
        // Example: number 3, duration 20 s, interval 4 min fails both duration rules and the
        // 3-minute rule, then matches the 5-minute rule.
        if (duration > 0 && duration <= 30 * SEC && number == 1) {
            result = EVENT_DUR_LESS_30_SEC_ON_FIRST;
        } else if (duration > 0 && duration >= 30 * SEC) {
            result = EVENT_DUR_30_SEC;
        } else if (interval > 0 && interval <= 3 * MIN) {
            result = EVENT_INT_3_MIN;
        } else if (interval > 0 && interval <= 5 * MIN) {
            result = EVENT_INT_5_MIN;
        } else {
            // Reached only when the interval is 0 or above 5 minutes, with duration under 30 s.
            int per10min = getContractionsCountPerPeriod(startTimestamp, this, 10 * MIN);
            Timber.d("per10min: " + per10min);
            if (per10min >= 3) {
                result = EVENT_3_PER_10_MIN;
            } else if (interval > 0 && interval <= 20 * MIN) {
                result = EVENT_INT_20_MIN;
            } else if (interval > 0 && interval >= 30 * MIN) {
                result = EVENT_INT_MORE_30_MIN;
            } else {
                int perHour = getContractionsCountPerPeriod(startTimestamp, this, 60 * MIN);
                Timber.d("perHour: " + perHour);
                if (perHour >= 20) {
                    result = EVENT_20_PER_HOUR;
                } else if (perHour >= 5) {
                    result = EVENT_5_PER_HOUR;
                }
            }
        }
        return result;
    }

    /**
     * Restores the stop fields only. It does no analysis and leaves lastEvent alone.
     */
    public void stop(JSONObject obj) {
        try {
            duration = obj.getLong("duration");
            interval = obj.getLong("interval");
            endTimestamp = obj.getLong("endTimestamp");
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    public int stop() {
        int event = 0;
        endTimestamp = Calendar.getInstance().getTimeInMillis();
        duration = endTimestamp - startTimestamp;
        // Interval stays 0 for the first contraction, or when the previous one has no start time.
        if (previousContraction != null && previousContraction.getStartTimestamp() > 0) {
            interval = startTimestamp - previousContraction.getStartTimestamp();
        }
        // Must follow the assignments above, because analyzeEvent reads duration and interval
        // through the getters.
        event = analyzeEvent();
        Timber.d("Event: " + event);
        // A repeated event within 30 minutes is not reported again
        if (event == lastEvent && interval <= 30 * MIN) {
            return 0;
        }
        lastEvent = event;
        return event;
    }

    public String getNotice() {
        return notice;
    }

    public long getNoticeTimestamp() {
        return noticeTimestamp;
    }

    public String getNoticeTimestampString() {
        long timestamp = getNoticeTimestamp();
        String result;
        if (timestamp > 0) {
            result = timestampToTimeString(timestamp);
        } else {
            result = "";
        }
        return result;
    }

    public int getNumber() {
        return number;
    }

    public String getNumberString() {
        String result;
        if (number > 0) {
            result = String.valueOf(number);
        } else {
            result = "";
        }
        return result;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getStartTimestampString() {
        long timestamp = getStartTimestamp();
        String result;
        if (timestamp > 0) {
            result = timestampToTimeString(timestamp);
        } else {
            result = "";
        }
        return result;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public String getEndTimestampString() {
        long timestamp = getEndTimestamp();
        String result;
        if (timestamp > 0) {
            result = timestampToTimeString(timestamp);
        } else {
            result = "";
        }
        return result;
    }

    public long getDuration() {
        return duration;
    }

    public String getDurationString() {
        long millis = getDuration();
        String result;
        if (millis > 0) {
            result = millisToTimeString(millis);
        } else {
            result = "";
        }
        return result;
    }

    public long getInterval() {
        return interval;
    }

    public String getIntervalString() {
        long millis = getInterval();
        String result;
        if (millis > 0) {
            result = millisToTimeString(millis);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Splits the value into hours, minutes and seconds. Example: 3,725,000 ms gives 1 h, 62 % 60 =
     * 2 min and 3725 % 60 = 5 s, shown as "1:02:05". 65,000 ms has no hours and is shown as
     * "01:05".
     */
    private String millisToTimeString(long millis) {
        long sec = (millis / SEC) % 60;
        long min = (millis / MIN) % 60;
        int hour = (int) (millis / HOUR);
        String result;
        if (hour > 0) {
            result = String.format(Locale.US, "%d:%02d:%02d", hour, min, sec);
        } else {
            result = String.format(Locale.US, "%02d:%02d", min, sec);
        }
        return result;
    }

    private String timestampToTimeString(long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        return formatter.format(c.getTime());
    }

    /**
     * Notice takes precedence over stop, and stop over start. Every field is written whatever the
     * action, and the JSON constructor reads back only those its action needs. A null notice
     * leaves the "notice" key out.
     */
    @Override
    public String toString() {
        String action = "contractionStart";
        if (endTimestamp > 0) {
            action = "contractionStop";
        }
        if (noticeTimestamp > 0) {
            action = "contractionNotice";
        }
        JSONObject result = new JSONObject();
        try {
            result.put("number", number);
            result.put("action", action);
            result.put("startTimestamp", startTimestamp);
            result.put("endTimestamp", endTimestamp);
            result.put("notice", notice);
            result.put("interval", interval);
            result.put("duration", duration);
            result.put("noticeTimestamp", noticeTimestamp);
        } catch (JSONException e) {
            Timber.e(e);
        }
        return result.toString();
    }

    /**
     * Returns 0 for any code without a message, including 0 and EVENT_INT_10_MIN, which
     * analyzeEvent never produces.
     */
    public static int getEventMessageRes(int event) {
        switch (event) {
            case Contraction.EVENT_3_PER_10_MIN:
                return R.string.event_int_10_min;
            case Contraction.EVENT_INT_20_MIN:
                return R.string.event_int_20_min;
            case Contraction.EVENT_INT_5_MIN:
                return R.string.event_int_5_min;
            case Contraction.EVENT_INT_3_MIN:
                return R.string.event_int_3_min;
            case Contraction.EVENT_5_PER_HOUR:
                return R.string.event_5_per_hour;
            case Contraction.EVENT_20_PER_HOUR:
                return R.string.event_12_per_hour;
            case Contraction.EVENT_DUR_30_SEC:
                return R.string.event_dur_30_sec;
            case Contraction.EVENT_DUR_LESS_30_SEC_ON_FIRST:
                return R.string.event_dur_less_30_sec_on_first;
            case Contraction.EVENT_INT_MORE_30_MIN:
                return R.string.event_int_more_30_min;
            default:
                return 0;
        }
    }
}
