/*
 * Resends the actions kept in the FAILEDACTION table over the transmit channel. As an
 * IntentService, it handles each start on a worker thread as one pass over all stored rows. A row
 * is deleted only when the response body equals the acknowledgement constant.
 */
package com.prisaro.counter.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.ActiveAndroid;
import com.prisaro.counter.api.Const;
import com.prisaro.counter.api.ContractionSender;
import com.prisaro.counter.models.FailedAction;
import com.prisaro.counter.util.Util;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Service is launched in case of successful connection
 * for the purpose of sending to remote device cached
 * contractions data using API.
 */
public class FailedMessagesSenderService extends IntentService {

    public FailedMessagesSenderService() {
        super("FailedMessagesSenderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service can be started from a broadcast, so the database is set up here before any
        // query.
        ActiveAndroid.initialize(this);
        sendFailedActions(this);
    }

    public static void sendFailedActions(Context context) {

        final String channelName = Util.getTxChannel(context);

        // A transmit channel of "0" sends nothing and leaves every stored action in place.
        if (!channelName.equals("0")) {

            List<FailedAction> failedActions = FailedAction.getAll();

            for (final FailedAction action : failedActions) {

                ContractionSender.getInstance().sendAction(channelName, action.actionJSON, new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Any other body, or a failure, keeps the row so that a later pass sends
                        // it again.
                        if (Const.ACK.equals(response.body())) {
                            action.delete();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {

                    }
                });
            }
        }
    }
}
