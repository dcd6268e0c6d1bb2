package com.prisaro.counter.controller;

import static org.junit.Assert.assertEquals;

import com.activeandroid.ActiveAndroid;
import com.prisaro.counter.TestSupport;
import com.prisaro.counter.events.UIEventContractionsFetchingComplete;
import com.prisaro.counter.models.Contraction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * ContractionManager's advice rules (first match wins) and its repeat rule, as a reload of the
 * stored history computes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractionRulesTest {

    private static final long NOW = System.currentTimeMillis();
    private TestSupport events;

    @Before
    public void open() {
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        events = new TestSupport();
    }

    @After
    public void close() {
        events.close();
    }

    /**
     * Stores rows of {start minute, duration in seconds, waters broke 0 or 1}, reloads them and
     * gives each row's event.
     */
    private int[] eventsOf(double[]... rows) {
        Contraction.removeAll();
        for (double[] row : rows) {
            Contraction c = new Contraction();
            c.startTime = NOW + (long) (row[0] * 60000);
            c.endTime = c.startTime + (long) (row[1] * 1000);
            c.waterBroke = (int) row[2];
            c.save();
        }
        int loads = events.count(UIEventContractionsFetchingComplete.class);
        ContractionManager.getInstance().fetchContractions();
        events.awaitEvents(UIEventContractionsFetchingComplete.class, loads + 1);
        List<Contraction> stored = Contraction.getAll();
        int[] result = new int[stored.size()];
        for (int i = 0; i < result.length; i++) result[i] = stored.get(i).eventType;
        return result;
    }

    private int lastEventOf(double[]... rows) {
        int[] all = eventsOf(rows);
        return all[all.length - 1];
    }

    @Test
    public void firstMatchingRuleGivesTheNotice() {
        // A short first contraction, then a long one.
        assertEquals(ContractionManager.EVENT_DUR_LESS_30_SEC_ON_FIRST, eventsOf(new double[]{0, 20, 0})[0]);
        assertEquals(ContractionManager.EVENT_DUR_30_SEC, lastEventOf(new double[]{0, 35, 0}));
        // Within 3 minutes and 50 s or longer beats the duration rule.
        assertEquals(ContractionManager.EVENT_INT_3_MIN, lastEventOf(new double[]{0, 20, 0}, new double[]{2.5, 55, 0}));
        // Within 3 minutes but shorter than 50 s is the duration rule.
        assertEquals(ContractionManager.EVENT_DUR_30_SEC, lastEventOf(new double[]{0, 20, 0}, new double[]{2.5, 40, 0}));
        assertEquals(ContractionManager.EVENT_INT_5_MIN, lastEventOf(new double[]{0, 20, 0}, new double[]{4, 20, 0}));
        assertEquals(ContractionManager.EVENT_INT_20_MIN, lastEventOf(new double[]{0, 20, 0}, new double[]{15, 20, 0}));
        assertEquals(ContractionManager.EVENT_INT_MORE_30_MIN, lastEventOf(new double[]{0, 20, 0}, new double[]{45, 20, 0}));
        // Three entries within 10 minutes, the waters included.
        assertEquals(ContractionManager.EVENT_3_PER_10_MIN,
                lastEventOf(new double[]{0, 20, 0}, new double[]{3, 0, 1}, new double[]{9, 20, 0}));
        // Between 20 and 30 minutes apart, five in the hour.
        assertEquals(ContractionManager.EVENT_5_PER_HOUR, lastEventOf(new double[]{0, 20, 0},
                new double[]{10, 20, 0}, new double[]{20, 20, 0}, new double[]{30, 20, 0}, new double[]{55, 20, 0}));
        assertEquals(ContractionManager.EVENT_NONE, lastEventOf(new double[]{0, 20, 0}, new double[]{25, 20, 0}));
    }

    @Test
    public void sameNoticeIsNotRepeatedWithin30Minutes() {
        int[] events = eventsOf(new double[]{0, 40, 0}, new double[]{10, 40, 0}, new double[]{50, 40, 0});
        assertEquals(ContractionManager.EVENT_DUR_30_SEC, events[0]);
        assertEquals(ContractionManager.EVENT_NONE, events[1]);
        // After more than 30 minutes the same notice shows again.
        assertEquals(ContractionManager.EVENT_DUR_30_SEC, events[2]);
    }
}
