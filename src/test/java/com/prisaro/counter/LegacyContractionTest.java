/*
 * Unit tests for the older Contraction class under Robolectric. Contractions are built from JSON
 * whose start lies a given number of seconds in the past, so stop() measures real elapsed time
 * against the present. Static state on Contraction is reset before each test because it carries
 * numbering and the last event across objects.
 */
package com.prisaro.counter;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The legacy Contraction: its live numbering, stop() with its event codes and repeat rule, notice
 * entries, and its JSON form.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyContractionTest {

    @Before
    public void reset() {
        // Both fields are static, so without this reset live numbering and the repeat check would
        // carry over from earlier tests.
        Contraction.instanceCounter = 0;
        Contraction.lastEvent = 0;
    }

    /** A contraction read back from JSON that started this many seconds ago. */
    private static Contraction startedAgo(int seconds, int number) throws Exception {
        // The start is now minus the given seconds, so stop() sees about that many seconds of
        // duration or interval.
        return new Contraction(new JSONObject().put("action", "contractionStart")
                .put("startTimestamp", System.currentTimeMillis() - seconds * 1000L).put("number", number));
    }

    @Test
    public void stopGivesTheFirstMatchingEventOnce() throws Exception {
        // A 20 s contraction numbered 1 gives the short-first-contraction event.
        assertEquals(Contraction.EVENT_DUR_LESS_30_SEC_ON_FIRST, startedAgo(20, 1).stop());
        // The same event again within 30 minutes is not reported.
        assertEquals(0, startedAgo(20, 1).stop());
        // A different event code is still reported right after the suppressed one.
        assertEquals(Contraction.EVENT_DUR_30_SEC, startedAgo(40, 1).stop());

        // Live contractions number themselves and measure the interval from the previous start.
        Contraction live = new Contraction(startedAgo(150, 1));
        // The counter was reset to zero, so the first live copy is numbered 1.
        assertEquals(1, live.getNumber());
        assertEquals(Contraction.EVENT_INT_3_MIN, live.stop());
        // The 150 s since the previous start is shown as minutes and seconds, "02:30".
        assertEquals("02:30", live.getIntervalString());
        // Intervals of 240, 900 and 2400 s each pick a different interval event, so none of them
        // is suppressed as a repeat.
        assertEquals(Contraction.EVENT_INT_5_MIN, new Contraction(startedAgo(240, 1)).stop());
        assertEquals(Contraction.EVENT_INT_20_MIN, new Contraction(startedAgo(900, 1)).stop());
        assertEquals(Contraction.EVENT_INT_MORE_30_MIN, new Contraction(startedAgo(2400, 1)).stop());
        // Only the four live-copy constructions advanced the counter; the many JSON-built ones did
        // not.
        assertEquals(4, Contraction.instanceCounter);
    }

    @Test
    public void jsonRoundTripKeepsTheEntry() throws Exception {
        Contraction stopped = new Contraction(startedAgo(300, 1));
        stopped.stop();
        // toString gives the JSON form, which the JSON constructor reads back.
        Contraction read = new Contraction(new JSONObject(stopped.toString()));
        assertEquals(stopped.getNumber(), read.getNumber());
        assertEquals(stopped.getStartTimestamp(), read.getStartTimestamp());
        assertEquals(stopped.getEndTimestamp(), read.getEndTimestamp());
        assertEquals(stopped.getIntervalString(), read.getIntervalString());
        // The 300 s interval of the live copy survives the round trip as "05:00".
        assertEquals("05:00", read.getIntervalString());

        // stop(JSONObject) restores the stop fields without an event.
        int lastEvent = Contraction.lastEvent;
        Contraction started = new Contraction(new JSONObject(startedAgo(60, 2).toString()));
        started.stop(new JSONObject(stopped.toString()));
        assertEquals(stopped.getEndTimestamp(), started.getEndTimestamp());
        // lastEvent is unchanged, so stop(JSONObject) recorded no event code.
        assertEquals(lastEvent, Contraction.lastEvent);

        // The String constructor makes a notice entry, which also survives the JSON round trip.
        Contraction notice = new Contraction(new JSONObject(new Contraction("Call the doctor").toString()));
        assertEquals("Call the doctor", notice.getNotice());
        // A notice has no number or start, so both strings are empty.
        assertEquals("", notice.getNumberString());
        assertEquals("", notice.getStartTimestampString());
        // Only the length is checked, since the notice time text depends on the current clock.
        assertEquals(8, notice.getNoticeTimestampString().length());
    }

    @Test
    public void timesAreShownAsClockStrings() throws Exception {
        // Fixed millisecond values keep these strings independent of the clock.
        Contraction c = new Contraction(new JSONObject().put("action", "contractionStop").put("number", 3)
                .put("startTimestamp", 1000).put("endTimestamp", 3726000).put("duration", 3725000).put("interval", 65000));
        // 3725000 ms is 1 h 2 min 5 s; an hour or more adds an hour field without a leading zero,
        // "1:02:05".
        assertEquals("1:02:05", c.getDurationString());
        // 65000 ms is 1 min 5 s, shown as "01:05".
        assertEquals("01:05", c.getIntervalString());
        assertEquals("3", c.getNumberString());
        // EVENT_3_PER_10_MIN maps to the event_int_10_min message, while EVENT_INT_10_MIN has no
        // message and maps to 0.
        assertEquals(R.string.event_int_10_min, Contraction.getEventMessageRes(Contraction.EVENT_3_PER_10_MIN));
        assertEquals(0, Contraction.getEventMessageRes(Contraction.EVENT_INT_10_MIN));
    }
}
