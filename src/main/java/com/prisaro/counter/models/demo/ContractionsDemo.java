/*
 * Builds a sample history of 94 events in an in-memory cursor, with columns named like the
 * Contraction fields plus _id. Rows 1 to 93 are contractions that start one day before now, and
 * their durations and gaps change in three phases. A last row marks the water breaking.
 */
package com.prisaro.counter.models.demo;

import android.database.Cursor;

import com.prisaro.counter.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ContractionsDemo {

    public static Cursor fetchDemoCursor() {

        InMemoryCursor cursor = new InMemoryCursor(new String[]{"number", "waterBroke", "duration", "interval", "startTime", "_id"});

        Calendar calendar = Calendar.getInstance();
        // The series begins one calendar day before the current time.
        calendar.add(Calendar.DAY_OF_YEAR, -1);

        long time = calendar.getTimeInMillis();

        List<Object[]> objectList = new ArrayList<>();

        for (int i = 1; i < 94; i++) {
            Object[] row = new Object[6];

            row[0] = i;
            //water broke
            row[1] = 0;

            //duration
            int duration = 0;
            // There are three phases by row number: rows 1-28 draw Util.randInt(10, 20) seconds,
            // rows 29-73 draw 20 to 60 seconds and rows 74-93 draw 50 to 65 seconds. All values
            // are stored in milliseconds.
            if (i <= 28) {
                duration = Util.randInt(10, 20) * 1000;
            }
            if (i > 28 && i <= 73) {
                duration = Util.randInt(20, 60) * 1000;
            }
            if (i > 73) {
                duration = Util.randInt(50, 65) * 1000;
            }
            row[2] = duration;

            //interval
            long interval = 0;
            // The gaps shrink over the same phases: 12-17 minutes, then 3-5, then 1-3. Row 1
            // stores 0.
            if (i > 1 && i <= 28) {
                interval = Util.randInt(12, 17) * 60 * 1000;
            }
            if (i > 28 && i <= 73) {
                interval = Util.randInt(3, 5) * 60 * 1000;
            }
            if (i > 73) {
                interval = Util.randInt(1, 3) * 60 * 1000;
            }
            row[3] = interval;

            //startTime
            long startTime = time;
            row[4] = startTime;

            // A row's own interval moves the clock to the next row's start, so the stored interval
            // is the gap after that row. Row 1 draws a separate 12-17 minute gap because its
            // stored interval is 0.
            if (i == 1) {
                time = startTime + Util.randInt(12, 17) * 60 * 1000;
            } else {
                time = startTime + interval;
            }

            row[5] = i;
            objectList.add(row);
        }

        // Row 94 is the water-broke marker, placed where a 94th contraction would start, with zero
        // duration and interval.
        Object[] water = new Object[6];
        water[0] = 94;
        water[1] = 1;
        water[2] = 0;
        water[3] = 0;
        water[4] = time;
        water[5] = 94;
        objectList.add(water);

        cursor.addAll(objectList);

        return cursor;

    }
}
