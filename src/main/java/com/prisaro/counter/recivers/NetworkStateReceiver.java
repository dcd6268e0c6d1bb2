/*
 * Reacts to connectivity broadcasts by starting or stopping the services that talk to the remote
 * device. When a network is connected or connecting, it starts FailedMessagesSenderService to
 * resend stored actions, then starts ListenerService unless the receive channel is "0". When the
 * broadcast reports no connectivity at all, it stops ListenerService.
 */
package com.prisaro.counter.recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prisaro.counter.service.FailedMessagesSenderService;
import com.prisaro.counter.service.ListenerService;
import com.prisaro.counter.util.Util;

import timber.log.Timber;

/**
 * Receiver stops listening service in case of internet connection loss
 * and launches FailedMessagesSenderService and listening service in case of connection appearance
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    Context context;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {

        Timber.d("Network connectivity change");
        this.context = context;
        // Broadcasts that carry no extras are ignored entirely.
        if (intent.getExtras() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {

                Timber.d("Network " + networkInfo.getTypeName() + " connected");

                Intent messageSenderIntent = new Intent(context, FailedMessagesSenderService.class);
                context.startService(messageSenderIntent);

                String channelName = Util.getRxChannel(context);
                // ListenerService.onCreate makes the same check and stops itself, so skipping here
                // only avoids a start that would end at once.
                if(!channelName.equals("0")){

                    Intent listenerIntent = new Intent(context, ListenerService.class);
                    context.startService(listenerIntent);
                }

            } else {
                // A null or inactive network alone does not stop the listener; only a broadcast
                // flagged with no connectivity at all does.
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    Timber.d("There's no network connectivity");
                    Intent listenerIntent = new Intent(context, ListenerService.class);
                    context.stopService(listenerIntent);

                }
            }
        }
    }
}
