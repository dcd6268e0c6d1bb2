/*
 * Records contractions and water-broke marks through a one-thread worker queue: each task saves a
 * row, posts an EventBus UI event and hands the row to RemoteContractionManager. Stopping a
 * contraction fills in its duration, its start-to-start interval and an event type chosen by a
 * fixed-priority rule chain. Fetching walks every stored row, re-derives number, interval,
 * duration and event type, and saves only the rows that changed. The counter mContractionNumber is
 * shared by start, fetch and the remove methods; only fetch, removeLast and removeAll bring it
 * back in line with the stored rows.
 */
package com.prisaro.counter.controller;

import com.prisaro.counter.R;
import com.prisaro.counter.events.UIEventContractionsFetched;
import com.prisaro.counter.events.UIEventContractionsFetchingComplete;
import com.prisaro.counter.events.UIEventContractionsFetchingStarted;
import com.prisaro.counter.events.UIEventRemoveAllContractions;
import com.prisaro.counter.events.UIEventRemoveLastContraction;
import com.prisaro.counter.events.UIEventStartContraction;
import com.prisaro.counter.events.UIEventStopContraction;
import com.prisaro.counter.events.UIEventWaterBroke;
import com.prisaro.counter.models.Contraction;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ContractionManager {

    // milliseconds
    public static final int SEC = 1000;
    public static final int MIN = 60000;
    /**
     * All three are milliseconds, so HOUR is 3,600,000; the interval and duration checks below
     * compare against these directly.
     */
    public static final int HOUR = 60 * MIN;

    private static final int NOTIFICATION_CONTRACTION = 1;

    /**
     * These codes are stored in Contraction.eventType. Their numeric order is not their priority;
     * getContractionEvent's branch order decides which one wins.
     */
    public static final int EVENT_NONE = 0;
    // intervalo no mayor a 20 minutos
    public static final int EVENT_INT_20_MIN = 1;
    // intervalo no mayor a 3 minutos y duración de al menos 50 segundos
    public static final int EVENT_INT_3_MIN = 4;
    // 20 o más contracciones en una hora
    public static final int EVENT_20_PER_HOUR = 6;
    // 5 o más contracciones en una hora
    public static final int EVENT_5_PER_HOUR = 5;
    // intervalo no mayor a 5 minutos
    public static final int EVENT_INT_5_MIN = 3;
    /**
     * The check is a duration of 30 seconds or more, and it is reached only after the
     * first-contraction and 3-minute rules fail.
     */
    public static final int EVENT_DUR_30_SEC = 7;
    // la primera contracción es débil (no más de 30 segundos)
    public static final int EVENT_DUR_LESS_30_SEC_ON_FIRST = 8;
    /**
     * The check is an interval of 30 minutes or more between starts.
     */
    public static final int EVENT_INT_MORE_30_MIN = 9;
    // tres contracciones en 10 minutos
    public static final int EVENT_3_PER_10_MIN = 10;

    /**
     * Lists all ten codes, EVENT_NONE included, in a different order from their numeric values.
     */
    public static final int[] EVENTS_ALL = { EVENT_NONE,
            EVENT_INT_20_MIN, EVENT_INT_5_MIN, EVENT_INT_3_MIN, EVENT_5_PER_HOUR, EVENT_20_PER_HOUR,
            EVENT_DUR_30_SEC, EVENT_DUR_LESS_30_SEC_ON_FIRST, EVENT_INT_MORE_30_MIN, EVENT_3_PER_10_MIN };

    // firstly it should be 1
    private int mContractionNumber = 1;
    /**
     * This is the executor's own work queue, kept as a field next to it.
     */
    private final BlockingQueue<Runnable> mWorkerQueue;
    private final ThreadPoolExecutor mWorkerThreadPool;

    /**
     * Holder-class idiom: INSTANCE is built when getInstance first touches Holder, and the JVM
     * runs that class initialisation once, even across threads.
     */
    private static class Holder {
        private static final ContractionManager INSTANCE = new ContractionManager();
    }

    private ContractionManager() {
        mWorkerQueue = new LinkedBlockingQueue<Runnable>();
        // The queue is unbounded, so tasks wait in it while the one thread is busy and a second
        // thread is never started: tasks run one at a time, in the order they were given.
        mWorkerThreadPool = new ThreadPoolExecutor(
                1, // number of core threads
                4, // max number of threads
                5, // time that extra threads stay alive
                TimeUnit.SECONDS, // time unit during which extra thread stays alive
                mWorkerQueue);
    }

    public static ContractionManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Runs on the worker queue. The notification is refreshed every time, but a row is created
     * only when no contraction is active, so pressing start again during a contraction adds
     * nothing.
     */
    public void startContraction() {
        mWorkerThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                NotificationManager.getInstance().startNotification(
                        NotificationManager.N_CONTRACTION, R.string.contr_start, R.string.app_name,
                        R.string.contr_start, NotificationManager.WITHOUT_SOUND);

                Timber.d("startContraction!");
                Contraction activeContraction = Contraction.getLastActiveContraction();
                if (activeContraction == null) {
                    Contraction contraction = new Contraction();
                    contraction.startTime = Calendar.getInstance().getTimeInMillis();
                    // The new row takes the current counter value, and the counter moves on so the
                    // next start gets the following number.
                    contraction.number = mContractionNumber;
                    mContractionNumber++;
                    contraction.save();
                    EventBus.getDefault().post(new UIEventStartContraction(contraction));
                    RemoteContractionManager.getInstance().sendContraction(contraction);
                }
            }
        });
    }

    /**
     * Runs on the worker queue and does nothing when there is no active contraction. Duration and
     * interval are set before populateContractionEventType because getContractionEvent reads both.
     */
    public void stopContraction() {
        mWorkerThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Timber.d("stopContraction!");
                Contraction contraction = Contraction.getLastActiveContraction();
                if (contraction != null) {
                    NotificationManager.getInstance().startNotification(
                            NotificationManager.N_CONTRACTION, R.string.contr_end, R.string.app_name,
                            R.string.contr_end, NotificationManager.WITHOUT_SOUND);

                    contraction.endTime = Calendar.getInstance().getTimeInMillis();
                    // Example: a start at 10:00:00 and a stop at 10:00:45 give a duration of
                    // 45,000 ms.
                    contraction.duration = contraction.endTime - contraction.startTime;

                    Contraction prevContr = Contraction.getLastStoppedContraction();
                    if (prevContr != null) {
                        // The interval runs from start to start, not from end to start. Example:
                        // the previous row started at 10:00:00 and this one at 10:04:00, giving
                        // 240,000 ms. With no earlier stopped row, the interval is left as it was.
                        contraction.interval = contraction.startTime - prevContr.startTime;
                    }

                    // Done before save() so the chosen event type is stored with the row.
                    populateContractionEventType(contraction);

                    Timber.d("stopContraction eventType " + contraction.eventType);

                    contraction.save();

                    EventBus.getDefault().post(new UIEventStopContraction(contraction));
                    RemoteContractionManager.getInstance().sendContraction(contraction);
                }
            }
        });
    }

    /**
     * A water-broke row takes two clock reads for start and end and gets no number, and the
     * counter is left alone. fetchContractions skips such rows when renumbering.
     */
    public void waterBroke() {
        mWorkerThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Timber.d("waterBroke!");
                Contraction contraction = new Contraction();
                contraction.startTime = Calendar.getInstance().getTimeInMillis();
                contraction.endTime = Calendar.getInstance().getTimeInMillis();
                contraction.waterBroke = 1;
                contraction.save();
                EventBus.getDefault().post(new UIEventWaterBroke(contraction));
                RemoteContractionManager.getInstance().sendContraction(contraction);
            }
        });
    }

    /**
     * Re-derives the data of every stored row in getAll order and then posts the list. After that
     * it posts a start event when a contraction is active, or a stop event otherwise, so the UI
     * can restore its state.
     */
    public void fetchContractions() {
        mWorkerThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Timber.d("fetchContractions started!");
                EventBus.getDefault().post(new UIEventContractionsFetchingStarted());
                List<Contraction> contractions = Contraction.getAll();
                int num = contractions.size();
                // Holds the number the next non-water row should carry. After the loop it is one
                // past the last number given out.
                int prev_num = 1;
                Timber.d("fetchContractions " + num + " retrieved contractions from db " +
                        contractions.toString());
                for (int i = 0; i < num; i++) {
                    Contraction contraction = contractions.get(i);
                    Contraction previous = null;
                    // This is true for every i above 0. The previous row may be a water-broke
                    // mark, in which case the interval is measured from the mark's start.
                    if (i - 1 >= 0 && i - 1 < num) {
                        previous = contractions.get(i - 1);
                    }

                    if (contraction.waterBroke == 1) {
                        // Skipping here, before prev_num++, means water-broke rows keep their old
                        // fields and use up no number.
                        continue;
                    }

                    boolean save = false;

                    if (contraction.number != prev_num) {
                        contraction.number = prev_num;
                        save = true;
                    }

                    if (previous != null) {
                        // Example: the previous row started at 12:00:00 and this one at 12:07:30,
                        // giving 450,000 ms.
                        long interval = contraction.startTime - previous.startTime;
                        if (contraction.interval != interval) {
                            contraction.interval = interval;
                            save = true;
                        }
                    } else if (contraction.interval != 0) {
                        // The first entry has no previous start, so no interval.
                        contraction.interval = 0;
                        save = true;
                    }

                    // A row that lacks either timestamp gets a duration of 0 rather than a
                    // negative or huge value.
                    if (contraction.startTime > 0 && contraction.endTime > 0) {
                        long duration = contraction.endTime - contraction.startTime;
                        if (contraction.duration != duration) {
                            contraction.duration = duration;
                            save = true;
                        }
                    } else if (contraction.duration != 0) {
                        contraction.duration = 0;
                        save = true;
                    }

                    // Runs after number, interval and duration are corrected on this object,
                    // because the event rules read those fields as well as stored rows.
                    if (populateContractionEventType(contraction)) {
                        Timber.d("fetchContractions eventType" + contraction.eventType);
                        save = true;
                    }
                    // Counts only rows that reached this point, so non-water rows end up numbered
                    // 1, 2, 3, … with no gaps.
                    prev_num++;
                    if (save) {
                        Timber.d("saving contraction: " + contraction.toString());
                        contraction.save();
                    }

                }
                // Lets the next startContraction carry on from the stored rows. Example: five
                // non-water rows leave the counter at 6.
                mContractionNumber = prev_num;
                Timber.d("fetchContractions complete, send " +
                        contractions.size() + " UIEventContractionsFetched!");

                // The list includes water-broke rows and the corrected values of the rows that
                // were changed.
                EventBus.getDefault().post(new UIEventContractionsFetched(contractions));


                Contraction contraction;
                // it could be that we have one last contraction, wich isn't finished, so it will come as
                // active contraction
                contraction = Contraction.getLastActiveContraction();
                Contraction prev = Contraction.getLastStoppedContraction();
                // post proper event with two last contractions data from DB
                if (contraction != null) {
                    Timber.d("fetchContractions post UIEventStartContraction! " +
                                    contraction.toString());
                    EventBus.getDefault().post(new UIEventStartContraction(contraction));
                } else {
                    Timber.d("fetchContractions post UIEventStopContraction!");
                    // prev can be null when there is no stopped contraction; it is still posted.
                    EventBus.getDefault().post(new UIEventStopContraction(prev));
                }

                EventBus.getDefault().post(new UIEventContractionsFetchingComplete());

                // Clears the start/end notification once the UI has been rebuilt from storage.
                NotificationManager.getInstance().clearNotification(NotificationManager.N_CONTRACTION);
            }
        });
    }

    /**
     * Runs directly on the calling thread, not through the worker queue.
     */
    public void removeLast() {
        String uid = Contraction.removeLast();
        // The counter continues after the last contraction left, so removing a water-broke row
        // or removing from an empty list does not lower it.
        Contraction last = Contraction.getLast();
        // The counter becomes one past the number of the row that is now last, or 1 when no rows
        // remain.
        mContractionNumber = last != null ? last.number + 1 : 1;
        EventBus.getDefault().post(new UIEventRemoveLastContraction());
        // The remote side is told only when the removed row had a non-empty uid.
        if (uid != null && !uid.equals("")) {
            RemoteContractionManager.getInstance().sendRemoveAction(uid);
        }

    }

    /**
     * Deletes on the calling thread and posts no UI event. The counter and the other rows' numbers
     * are left as they are until the next fetch renumbers them.
     */
    public void remove(Contraction c) {
        String uid = c.getUid();
        c.delete();
        if (uid != null && !uid.equals("")) {
            RemoteContractionManager.getInstance().sendRemoveAction(uid);
        }
    }

    public void removeAll() {
        Contraction.removeAll();
        // Numbering restarts at 1 after the history is cleared.
        mContractionNumber = 1;
        EventBus.getDefault().post(new UIEventRemoveAllContractions());
        RemoteContractionManager.getInstance().sendClearHistory();
    }

    /**
     * Returns true only when the stored eventType actually changes, which tells fetchContractions
     * the row needs saving. An event equal to the nearest earlier one is dropped to EVENT_NONE
     * when the interval is 30 minutes or less. Example: EVENT_INT_5_MIN again after 4 minutes
     * becomes EVENT_NONE, but after 35 minutes it would stand. An interval of 0 also counts as 30
     * minutes or less.
     */
    private static boolean populateContractionEventType(Contraction contraction) {
        int eventTypeNew = getContractionEvent(contraction);

        // одно и то же событие подряд не повторяем, если интервал не больше 30 мин
        int eventTypeLastNearest = Contraction.getLastNearestEventType(contraction.startTime);
        if (eventTypeNew == eventTypeLastNearest && contraction.interval <= 30 * MIN) {
            eventTypeNew = EVENT_NONE;
        }

        if (contraction.eventType != eventTypeNew) {
            contraction.eventType = eventTypeNew;
            return true;
        }
        return false;
    }

    /**
     * The first matching branch wins. Example: duration 55 s and interval 2.5 min give
     * EVENT_INT_3_MIN; duration 40 s with the same interval fails the 50 s test and gives
     * EVENT_DUR_30_SEC.
     */
    private static int getContractionEvent(Contraction contraction) {

        // A duration of 0 does not count, so a row without a measured duration never gets this
        // event.
        if (contraction.number == 1
                && contraction.duration > 0 && contraction.duration <= 30 * SEC) {
            // первая контракция длится не больше 30 сек;
            // событие показываем только если длительность есть (дуратион > 0)
            Timber.d("EVENT_DUR_LESS_30_SEC_ON_FIRST");
            Timber.d("c.number ");
            return EVENT_DUR_LESS_30_SEC_ON_FIRST;
        } else if (contraction.interval > 0 && contraction.interval <= 3 * MIN && contraction.duration >= 50 * SEC) {
            return EVENT_INT_3_MIN;
        } else if (contraction.duration > 0 && contraction.duration >= 30 * SEC) {
            return EVENT_DUR_30_SEC;
        } else if (contraction.interval > 0 && contraction.interval <= 5 * MIN) {
            // интервал не больше 5 минут
            return EVENT_INT_5_MIN;
        }
        // tres contracciones en 10 minutos
        else if (Contraction.getContractionsCountPerPeriod(contraction.startTime, 10 * MIN) >= 3) {
            return EVENT_3_PER_10_MIN;
        }
        // intervalo no mayor a 20 minutos
        else if (contraction.interval > 0 && contraction.interval <= 20 * MIN) {
            return EVENT_INT_20_MIN;
        }
        // интервал не меньше 30 мин
        else if (contraction.interval > 0 && contraction.interval >= 30 * MIN) {
            return EVENT_INT_MORE_30_MIN;
        }

        // This is reached only when the duration is under 30 s and the interval is 0 or less, or
        // strictly between 20 and 30 minutes; the hourly counts decide the event then.
        int countPerHour = Contraction.getContractionsCountPerPeriod(contraction.startTime, HOUR);
        // 20 o más en una hora
        if (countPerHour >= 20) {
            return EVENT_20_PER_HOUR;
        }
        // 5 o más en una hora
        else if (countPerHour >= 5) {
            return EVENT_5_PER_HOUR;
        }

        return EVENT_NONE;
    }

    /**
     * Maps an event code to its text resource. EVENT_NONE and any unknown code return 0, so
     * callers can test for 0 before showing text.
     */
    public static int getStringResIdByEvent(int event) {
        switch (event) {
            case EVENT_DUR_30_SEC:
                return R.string.event_dur_30_sec;
            case EVENT_INT_3_MIN:
                return R.string.event_int_3_min;
            case EVENT_INT_5_MIN:
                return R.string.event_int_5_min;
            case EVENT_3_PER_10_MIN:
                return R.string.event_int_10_min;
            case EVENT_INT_20_MIN:
                return R.string.event_int_20_min;
            case EVENT_INT_MORE_30_MIN:
                return R.string.event_int_more_30_min;
            case EVENT_20_PER_HOUR:
                return R.string.event_12_per_hour;
            case EVENT_5_PER_HOUR:
                return R.string.event_5_per_hour;
            case EVENT_DUR_LESS_30_SEC_ON_FIRST:
                return R.string.event_dur_less_30_sec_on_first;
        }

        return 0;
    }
}
