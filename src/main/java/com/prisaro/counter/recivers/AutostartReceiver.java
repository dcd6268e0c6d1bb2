package com.prisaro.counter.recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prisaro.counter.service.ListenerService;

import timber.log.Timber;

/**
 * Receiver launches listening service in case of start of device
 * in order for device could receive remote commands even if app was closed
 */
public class AutostartReceiver extends BroadcastReceiver {
    /**
     * Starts ListenerService on every broadcast without checking the action. The service stops
     * itself when the rx channel is "0".
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("BOOT_COMPLETED broadcast received. Executing starter service.");
        Intent myIntent = new Intent(context, ListenerService.class);
        context.startService(myIntent);
    }
}
