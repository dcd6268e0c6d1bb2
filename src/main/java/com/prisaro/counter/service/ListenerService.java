/*
 * Keeps a WebSocket open to the server channel named by the receive-channel setting and hands each
 * incoming text frame to RemoteContractionManager. A successful connect cancels pending retries,
 * shows a connection notification, posts a status event and takes a Wi-Fi lock. A connect error, a
 * socket error or a close by the server shows a broken-connection notification at most once
 * (errors and closes), posts a status event (connect errors and closes) and queues reconnectSocket
 * again after ten seconds through one Handler runnable. Bound clients reach the service through
 * ChatServiceBinder and send text with sendChatEvent. onDestroy cancels retries, closes or defuses
 * the socket and releases the lock.
 */
package com.prisaro.counter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.activeandroid.ActiveAndroid;
import com.prisaro.counter.R;
import com.prisaro.counter.controller.NotificationManager;
import com.prisaro.counter.controller.RemoteContractionManager;
import com.prisaro.counter.events.UIEventConnectionStatusChanged;
import com.prisaro.counter.util.Util;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Service listens to remote device events using web socket.
 * Connection is being set in case of corresponding settings.
 * Also is responsible for information about network status.
 */

public class ListenerService extends Service {

    private static final String TAG = "ListenerService";

    private WebSocket mWebSocket;
    /**
     * Set after the first broken-connection notification so repeated failures stay quiet; cleared
     * on each successful connect.
     */
    private boolean mDisconnectNotificationStarted = false;

    /**
     * While the socket is open, it sends a ping frame every 60 seconds.
     */
    private static final int PING_INTERVAL_MILLIS = 60000;
    private static final int RECONNECT_INTERVAL_MILLIS = 10000;

    /**
     * Built with the main looper as the service is created, so retries run there and not on the
     * socket's threads.
     */
    private final Handler mReconnectHandler = new Handler();

    /**
     * Created lazily on the first successful connect and kept so that onDestroy can release it.
     */
    WifiManager.WifiLock mWifiLock = null;

    private final IBinder chatBind = new ChatServiceBinder();

    private void holdWifiLock() {
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (mWifiLock == null) {
            mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }
        // The lock is not reference counted, so one release undoes any number of acquires from
        // repeated reconnects.
        mWifiLock.setReferenceCounted(false);

        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }


    private void releaseWifiLock() {

        if (mWifiLock == null) {
            Timber.d("#releaseWifiLock mWifiLock was not created previously");
        }

        // Nothing is released when no connection ever succeeded.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /***
     *
     * Return the Binder object that allows the Service to be bound to
     *
     */

    @Override
    public IBinder onBind(Intent intent) {

        return chatBind;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started at boot the app may have no activity yet, and received actions are stored.
        ActiveAndroid.initialize(this);

        // A receive channel of "0" gives nothing to listen to, so the service ends at once.
        String channelName = Util.getRxChannel(this);

        if(channelName.equals("0")) {
            Timber.d("Service stopSelf!");
            stopSelf();
        } else {
            Timber.d("Service started!");
            reconnectSocket();
        }
    }

    @Override
    public void onDestroy() {

        Timber.d("onDestroy");
        // Cancelling first stops a queued retry from creating a new socket after destruction.
        mReconnectHandler.removeCallbacks(mReconnectRunnable);
        // An open socket gets a close frame; its onDisconnected then sees closedByServer false and
        // queues no retry.
        if (isConnected()) {
            mWebSocket.sendClose();
        } else if (mWebSocket != null) {
            // A socket still connecting loses the listener above, so its connect error posts no
            // retry and holds no Wi-Fi lock; should it still connect, it is closed at once.
            mWebSocket.clearListeners();
            mWebSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    websocket.disconnect();
                }
            });
        }
        releaseWifiLock();
        super.onDestroy();
    }

    /**
     * ChatServiceBinder class returns a reference to this service.
     */

    public class ChatServiceBinder extends Binder {

        public ListenerService getService() {

            return ListenerService.this;
        }
    }


    /**
     * Return the web connect status
     */
    public Boolean isConnected() {
        // Only an open socket counts; a socket still connecting reports false.
        return mWebSocket != null && mWebSocket.isOpen();
    }


    /**
     * sendChatEvent()
     * <p/>
     * Sends a message over the web socket if it is connected.
     */

    public boolean sendChatEvent(String message) {
        // Returns false rather than queuing the message, so the caller decides what to do when the
        // socket is not open.
        if (isConnected()) {
            mWebSocket.sendText(message);
            return true;
        } else {
            return false;
        }
    }

    private void handleAction(String action) {

        // Called from the socket's callback thread, hence the background-thread flag.
        RemoteContractionManager.getInstance().handleAction(action,
                RemoteContractionManager.NOT_SILENT_MODE, RemoteContractionManager.BACKGROUND_THREAD);
    }


    private void reconnectSocket() {
        Timber.d("reconnectSocket() ");

        try {
            // When the socket is already open, only the pending retry is dropped; otherwise each
            // attempt replaces mWebSocket with a new socket.
            if (!isConnected()) {
                // The channel setting is read again on every attempt, so a changed channel takes
                // effect at the next reconnect.
                mWebSocket = new WebSocketFactory()
                        .createSocket(Util.URL_WS + Util.getRxChannel(this) + "/");
                mWebSocket.clearListeners();

                mWebSocket.addListener(new WebSocketAdapter() {
                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                        Timber.d("onConnected");
                        // Cleared so that the next failure notifies again.
                        mDisconnectNotificationStarted = false;

                        NotificationManager.getInstance().startNotification(
                                NotificationManager.N_CONNECTION,
                                R.string.connection_ok,
                                R.string.connection_ok,
                                R.string.connection_ok_notice,
                                NotificationManager.PLAY_SOUND);

                        EventBus.getDefault().post(new UIEventConnectionStatusChanged(true));
                        // Cancels any retry queued by an earlier failure.
                        mReconnectHandler.removeCallbacks(mReconnectRunnable);
                        holdWifiLock();
                    }

                    @Override
                    public void onTextMessage(WebSocket websocket, String text) {

                        handleAction(text);
                    }

                    @Override
                    public void onConnectError(WebSocket websocket, WebSocketException exception) {
                        Timber.d("onConnectError %s", exception);

                        if (!mDisconnectNotificationStarted) {
                            NotificationManager.getInstance()
                                    .startNotification(NotificationManager.N_CONNECTION,
                                            R.string.connection_broken,
                                            R.string.connection_broken,
                                            R.string.connection_broken_notice,
                                            NotificationManager.PLAY_SOUND);
                            mDisconnectNotificationStarted = true;
                        }
                        EventBus.getDefault().post(new UIEventConnectionStatusChanged(false));

                        exception.printStackTrace();

                        // Removing before posting keeps at most one retry pending, ten seconds
                        // away, however many errors arrive.
                        mReconnectHandler.removeCallbacks(mReconnectRunnable);
                        mReconnectHandler.postDelayed(mReconnectRunnable, RECONNECT_INTERVAL_MILLIS);
                    }

                    @Override
                    public void onError(WebSocket websocket, WebSocketException cause) {
                        Timber.d("onError %s", cause);

                        mReconnectHandler.removeCallbacks(mReconnectRunnable);
                        mReconnectHandler.postDelayed(mReconnectRunnable, RECONNECT_INTERVAL_MILLIS);
                    }

                    @Override
                    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                        Timber.d("onDisconnected");

                        if (!mDisconnectNotificationStarted) {
                            NotificationManager.getInstance().startNotification(
                                    NotificationManager.N_CONNECTION,
                                    R.string.connection_broken,
                                    R.string.connection_broken,
                                    R.string.connection_broken_notice,
                                    NotificationManager.PLAY_SOUND);
                            mDisconnectNotificationStarted = true;
                        }
                        EventBus.getDefault().post(new UIEventConnectionStatusChanged(false));

                        // Only closes from the server retry; a close started by this service, as
                        // in onDestroy, ends the connection.
                        if (closedByServer) {
                            mReconnectHandler.removeCallbacks(mReconnectRunnable);
                            mReconnectHandler.postDelayed(mReconnectRunnable, RECONNECT_INTERVAL_MILLIS);
                        }
                    }

                });

                mWebSocket.setPingInterval(PING_INTERVAL_MILLIS);
                // Returns at once; success or failure arrives through the listener above.
                mWebSocket.connectAsynchronously();

            } else {
                mReconnectHandler.removeCallbacks(mReconnectRunnable);
            }
        } catch (Exception e) {
            // A failure while creating the socket is only logged and queues no retry.
            Timber.e(e);
        }
    }

    /**
     * The handler runs reconnectSocket, which stops retrying once it finds the socket open.
     */
    private final Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            reconnectSocket();
        }
    };

}
