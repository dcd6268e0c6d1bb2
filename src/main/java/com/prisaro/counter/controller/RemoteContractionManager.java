/*
 * Applies contraction actions that arrive as JSON to the local store, and sends local changes out
 * on the transmit channel. handleAction reads the "action" key and then saves, updates or deletes
 * Contraction records. Unless silent, it also raises a notification and posts an EventBus event.
 * It runs either on the caller's thread or on the worker pool. The three send methods wrap a
 * change in an action entity, pass its JSON to ContractionSender, and store it as a FailedAction
 * when it is not acknowledged. reloadHistoryFromServer clears local data and replays the server's
 * history silently through handleAction, then posts one fetched event.
 */
package com.prisaro.counter.controller;

import android.content.Context;

import com.prisaro.counter.App;
import com.prisaro.counter.R;
import com.prisaro.counter.api.Const;
import com.prisaro.counter.api.ContractionHistoryLoader;
import com.prisaro.counter.api.ContractionSender;
import com.prisaro.counter.api.entity.ActionClearHistoryEntity;
import com.prisaro.counter.api.entity.ActionContractionEntity;
import com.prisaro.counter.api.entity.ActionContractionRemoveEntity;
import com.prisaro.counter.api.entity.BaseAction;
import com.prisaro.counter.events.UIEventContractionsFetched;
import com.prisaro.counter.events.UIEventContractionsFetchingComplete;
import com.prisaro.counter.events.UIEventContractionsFetchingStarted;
import com.prisaro.counter.events.UIEventRemoveAllContractions;
import com.prisaro.counter.events.UIEventStartContraction;
import com.prisaro.counter.events.UIEventStopContraction;
import com.prisaro.counter.events.UIEventWaterBroke;
import com.prisaro.counter.models.Contraction;
import com.prisaro.counter.models.FailedAction;
import com.prisaro.counter.util.Util;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * One instance per process, reached through getInstance; the worker pool is an instance field, so
 * all background actions and reloads share one queue.
 */
public class RemoteContractionManager {

    /**
     * JSON key whose string value getActionName reads to pick the branch in handleAction.
     */
    private static final String ACTION = "action";

    /**
     * Values for handleAction's silent flag: true still changes stored data but suppresses every
     * notification and bus event.
     */
    public static final boolean SILENT_MODE = true;
    public static final boolean NOT_SILENT_MODE = false;

    /**
     * Values for handleAction's sameThread flag: true applies the action before handleAction
     * returns, false queues it on the worker pool.
     */
    public static final boolean SAME_THREAD = true;
    public static final boolean BACKGROUND_THREAD = false;

    public static RemoteContractionManager getInstance() {
        return Holder.INSTANCE;
    }

    private RemoteContractionManager() {
    }

    /**
     * The name is checked by three separate ifs against the same string. An unreadable JSON string
     * gives a null name, which matches none of them, so nothing is saved or posted.
     */
    public void handleAction(final String action, final boolean silent, boolean sameThread) {
        Timber.d("Handle action: " + action);
        // A null action is dropped before any task is built, so nothing reaches the worker queue.
        if (action == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {

                String actionName = getActionName(action);
                Timber.d("actionName: " + actionName);

                if (Const.ACTION_CONTRACTION.equals(actionName)) {
                    ActionContractionEntity content = ActionContractionEntity.fromJson(action);

                    // When getByUID returns a stored record it is updated in place; a new record
                    // is made only when it returns null.
                    Contraction contraction = Contraction.getByUID(content.getContraction().getUid());
                    if (contraction == null) {
                        contraction = new Contraction();
                    }

                    // Every field is overwritten from the incoming contraction, so the stored
                    // record ends up matching the latest action for that uid.
                    contraction.number = content.getContraction().number;
                    contraction.duration = content.getContraction().duration;
                    contraction.interval = content.getContraction().interval;
                    contraction.startTime = content.getContraction().startTime;
                    contraction.endTime = content.getContraction().endTime;
                    contraction.comment = content.getContraction().comment;
                    contraction.waterBroke = content.getContraction().waterBroke;
                    contraction.eventType = content.getContraction().eventType;

                    // The uid is copied as well, so a newly created record can be found by
                    // getByUID on later actions.
                    contraction.uid = content.getContraction().uid;

                    Timber.d(contraction.toString());

                    // Saved before any notification or event, so listeners that read stored data
                    // see the new values; in silent mode saving is the only effect.
                    contraction.save();

                    // Water broke takes priority: a record with waterBroke 1 and endTime 0 shows
                    // the water-broke notice and posts no start event. Otherwise endTime 0 is
                    // treated as a start and any other endTime as a stop.
                    if (contraction.waterBroke == 1) {
                        if (!silent) {
                            EventBus.getDefault().post(new UIEventWaterBroke(contraction));
                            NotificationManager.getInstance().startNotification(
                                    NotificationManager.N_CONTRACTION,
                                    R.string.water_broke,
                                    R.string.app_name,
                                    R.string.water_broke,
                                    NotificationManager.PLAY_SOUND
                            );
                        }
                    } else if (contraction.endTime == 0) {
                        Timber.d("ACTION_CONTRACTION startContraction!");
                        if (!silent) {
                            NotificationManager.getInstance().startNotification(
                                    NotificationManager.N_CONTRACTION,
                                    R.string.contr_start,
                                    R.string.app_name,
                                    R.string.contr_start,
                                    NotificationManager.PLAY_SOUND);
                            EventBus.getDefault().post(new UIEventStartContraction(contraction));
                        }
                    } else {
                        Timber.d("ACTION_CONTRACTION stopContraction!");
                        if (!silent) {
                            NotificationManager.getInstance().startNotification(
                                    NotificationManager.N_CONTRACTION,
                                    R.string.contr_end,
                                    R.string.app_name,
                                    R.string.contr_end,
                                    NotificationManager.PLAY_SOUND
                            );
                            EventBus.getDefault().post(new UIEventStopContraction(contraction));
                        }
                    }
                }
                // A uid with no stored record is ignored, with no notice or event even when not
                // silent.
                if (Const.ACTION_REMOVE.equals(actionName)) {
                    Timber.d("ACTION_REMOVE!");
                    ActionContractionRemoveEntity content = new Gson().fromJson(action, ActionContractionRemoveEntity.class);

                    Timber.d("ACTION_REMOVE " + content.getContractionUid());
                    Contraction contraction = Contraction.getByUID(content.getContractionUid());
                    if (contraction != null) {
                        Timber.d("ACTION_REMOVE contraction.delete()!");
                        contraction.delete();
                        if (!silent) {
                            NotificationManager.getInstance().startNotification(
                                    NotificationManager.N_CLEAR_ONE,
                                    R.string.noty_remove_last,
                                    R.string.app_name,
                                    R.string.noty_remove_last,
                                    NotificationManager.PLAY_SOUND
                            );
                            // Posts the full remaining list from storage rather than the one
                            // removed item.
                            EventBus.getDefault().post(new UIEventContractionsFetched(Contraction.getAll()));
                        }
                    }
                }

                if (Const.ACTION_CLEAR_HISTORY.equals(actionName)) {
                    Timber.d("ACTION_CLEAR_HISTORY!");
                    // Clears every stored contraction whatever the silent flag; the flag controls
                    // only the notice and the event.
                    Contraction.removeAll();
                    if (!silent) {
                        NotificationManager.getInstance().startNotification(
                                NotificationManager.N_CLEAR_ONE,
                                R.string.noty_clean,
                                R.string.app_name,
                                R.string.noty_clean,
                                NotificationManager.PLAY_SOUND
                        );
                        EventBus.getDefault().post(new UIEventRemoveAllContractions());
                    }
                }
            }
        };

        // With BACKGROUND_THREAD, handleAction returns at once and the task waits its turn behind
        // earlier ones on the worker queue.
        if (sameThread) {
            r.run();
        } else {
            mWorkerThreadPool.execute(r);
        }
    }

    /**
     * Does nothing without an app context or when sending is disabled. Transport failures, error
     * replies and 2xx replies other than ACK are stored as FailedAction.
     */
    void sendContraction(Contraction contraction) {
        final Context ctx = App.getAppContext();
        if (ctx == null) return;
        final String channelTx = Util.getTxChannel(ctx);

        // Checked before the entity is built, so when sending is disabled nothing is sent and
        // nothing is stored as failed.
        if (!isContractionSendingEnabled(ctx)) {
            return;
        }

        final ActionContractionEntity action = new ActionContractionEntity();
        action.setContraction(contraction);
        ContractionSender.getInstance().sendAction(channelTx, action.toString(), new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // an error status, or a successful response that is not an ACK, means the action
                // was not accepted
                if (!response.isSuccessful() || !Const.ACK.equals(response.body())) {
                    saveFailedTransmittedAction(action);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                saveFailedTransmittedAction(action);
            }
        });

        // Runs right after the send is enqueued, without waiting for the reply, so the trial can
        // expire even when this send fails. Once it has expired on a non-full version, later calls
        // stop at the check above, but the contraction that ended the trial has still been sent.
        checkTrialPeriod(ctx, contraction);
    }

    /**
     * Sends a remove action for the uid, with the same gating and failure handling as
     * sendContraction; it does not touch the trial state.
     */
    void sendRemoveAction(String uid) {
        final Context ctx = App.getAppContext();
        if (ctx == null) return;
        final String channelTx = Util.getTxChannel(ctx);

        if (!isContractionSendingEnabled(ctx)) {
            return;
        }

        final ActionContractionRemoveEntity action = new ActionContractionRemoveEntity();
        action.setContractionUid(uid);
        ContractionSender.getInstance().sendAction(channelTx, action.toString(), new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful() || !Const.ACK.equals(response.body())) {
                    saveFailedTransmittedAction(action);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                saveFailedTransmittedAction(action);
            }
        });
    }

    /**
     * Sends a clear-history action, which carries no contraction data; gating and failure handling
     * are the same as in the other sends.
     */
    void sendClearHistory() {
        final Context ctx = App.getAppContext();
        if (ctx == null) return;
        final String channelTx = Util.getTxChannel(ctx);

        if (!isContractionSendingEnabled(ctx)) {
            return;
        }

        final ActionClearHistoryEntity action = new ActionClearHistoryEntity();
        ContractionSender.getInstance().sendAction(channelTx, action.toString(), new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful() || !Const.ACK.equals(response.body())) {
                    saveFailedTransmittedAction(action);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                saveFailedTransmittedAction(action);
            }
        });
    }

    /**
     * Queued on the worker pool, behind any pending background actions. It reads from the receive
     * channel, while sends use the transmit channel. Without an app context it returns before
     * posting the started event, so no complete event follows. Otherwise every path through the
     * reply posts UIEventContractionsFetchingComplete.
     */
    public void reloadHistoryFromServer() {
        Timber.d("Try to reload history from server.");
        mWorkerThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Context ctx = App.getAppContext();
                if (ctx == null) return;

                String channel = Util.getRxChannel(ctx);

                EventBus.getDefault().post(new UIEventContractionsFetchingStarted());

                ContractionHistoryLoader.getInstance().fetchHistory(channel, new Callback<JsonArray>() {
                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        Timber.d("History response received.");
                        if (response.isSuccessful()) {
                            ContractionManager.getInstance().removeAll(); // first, we remove all local actions and only then we replace them with ones from server

                            String responseJson = response.body().toString();
                            try {
                                JSONArray historyArray = new JSONArray(responseJson);
                                Timber.d("Received " + historyArray.length() + " from server.");
                                for (int i = 0; i < historyArray.length(); i++) {
                                    JSONObject json = historyArray.getJSONObject(i);
                                    String action = json.toString();
                                    // SAME_THREAD applies each item before the next, in array
                                    // order, so the getAll below sees all of them. For example, a
                                    // start and a later stop for one uid leave one finished
                                    // record. SILENT_MODE keeps each replayed item from raising
                                    // its own notice.
                                    RemoteContractionManager.getInstance().handleAction(action, SILENT_MODE, SAME_THREAD);
                                }
                                // One fetched event for the whole batch stands in for the per-item
                                // events that silent mode suppressed.
                                EventBus.getDefault().post(new UIEventContractionsFetched(Contraction.getAll()));
                            } catch (JSONException e) {
                                Timber.e(e);
                            }
                        }
                        // Also reached after a non-2xx reply or a parse error, so each started
                        // event is paired with a complete event.
                        EventBus.getDefault().post(new UIEventContractionsFetchingComplete());
                    }

                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Timber.d("History response failed. " + t.getMessage());
                        EventBus.getDefault().post(new UIEventContractionsFetchingComplete());
                    }
                });
            }
        });
    }

    /**
     * Stores the same JSON string that was sent; it is called from the Retrofit callbacks of all
     * three send methods.
     */
    private void saveFailedTransmittedAction(BaseAction action) {
        FailedAction failed = new FailedAction();
        failed.actionJSON = action.toString();
        failed.save();
    }

    /**
     * Order matters: a "0" channel disables sending even on the full version, and the full version
     * sends even when the trial flag is set. Example: channel "7", not full, trial not expired
     * gives true; the same with the trial expired gives false.
     */
    private boolean isContractionSendingEnabled(Context ctx) {
        if (Util.getTxChannel(ctx).equals("0")) { //if transmit id is set to 0, then we don't send
            return false;
        }

        if (Util.isFullVersion(ctx)) {
            return true;
        }

        if (Util.isTrialExpired(ctx)) {
            return false;
        }
        return true;
    }

    /**
     * Example: number 10 with startTime 1000 and endTime 1060, on a non-full version with a
     * channel other than "0", sets the trial expired. Number 10 with endTime 0 (still running), or
     * number 11, leaves it unchanged.
     */
    private void checkTrialPeriod(Context ctx, Contraction c) {
        if (Util.getTxChannel(ctx).equals("0")) {
            return;
        }
        // the trial ends once the tenth contraction has been completed
        if (c.number == 10) {
            if (c.startTime > 0 && c.endTime > 0 && !Util.isFullVersion(ctx)) {
                // Skips the write when the trial is already marked expired.
                if (!Util.isTrialExpired(ctx)) {
                    Util.setTrialExpired(ctx);
                }
            }
        }
    }

    /**
     * The JVM initializes Holder once, on the first getInstance call, so every caller gets the
     * same instance without explicit locking.
     */
    private static class Holder {
        private static final RemoteContractionManager INSTANCE = new RemoteContractionManager();
    }

    /**
     * Returns null when the string is not a JSON object or has no "action" key; the exception is
     * only logged.
     */
    private static String getActionName(String json) {
        String action = null;
        try {
            action = new JSONObject(json).getString(ACTION);
        } catch (JSONException e) {
            Timber.e(e);
        }

        return action;
    }

    /**
     * Unbounded, so execute never rejects a task for lack of queue space.
     */
    private final BlockingQueue<Runnable> mWorkerQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * With an unbounded queue the executor never grows past its 1 core thread, and extra tasks
     * wait in the queue, so background actions apply one at a time in the order they came. Core
     * threads are not ended by the 5-second keep-alive.
     */
    private final ThreadPoolExecutor mWorkerThreadPool = new ThreadPoolExecutor(1, 4, 5, TimeUnit.SECONDS, mWorkerQueue);

}
