/*
 * End-to-end tests of linking two phones through a RelayServer on the local port named by the
 * relay.port system property, run under Robolectric. The partner phone is simulated by posting
 * actions straight to the channel's /postv2/ path, and what this phone sent is read back from
 * /historyv2/. Helpers open real activities and services, each registering its teardown in undo,
 * which tearDown runs newest first before stopping the server, closing the event recorder and
 * clearing test purchases. Tests wait with waitFor on conditions that background sends and socket
 * work make true.
 */
package com.prisaro.counter;

import static com.prisaro.counter.TestSupport.waitFor;
import static com.prisaro.counter.controller.RemoteContractionManager.BACKGROUND_THREAD;
import static com.prisaro.counter.controller.RemoteContractionManager.NOT_SILENT_MODE;
import static com.prisaro.counter.controller.RemoteContractionManager.SAME_THREAD;
import static com.prisaro.counter.controller.RemoteContractionManager.SILENT_MODE;
import static com.prisaro.counter.controller.NotificationManager.N_CLEAR_ONE;
import static com.prisaro.counter.controller.NotificationManager.N_CONNECTION;
import static com.prisaro.counter.controller.NotificationManager.N_CONTRACTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;
import com.android.billingclient.api.BillingClient;
import com.prisaro.counter.api.entity.ActionClearHistoryEntity;
import com.prisaro.counter.api.entity.ActionContractionEntity;
import com.prisaro.counter.api.entity.ActionContractionRemoveEntity;
import com.prisaro.counter.api.entity.BaseAction;
import com.prisaro.counter.controller.RemoteContractionManager;
import com.prisaro.counter.events.UIEventContractionsFetchingComplete;
import com.prisaro.counter.events.UIEventStartContraction;
import com.prisaro.counter.events.UIEventStopContraction;
import com.prisaro.counter.models.Contraction;
import com.prisaro.counter.models.FailedAction;
import com.prisaro.counter.recivers.AutostartReceiver;
import com.prisaro.counter.recivers.NetworkStateReceiver;
import com.prisaro.counter.service.FailedMessagesSenderService;
import com.prisaro.counter.service.ListenerService;
import com.prisaro.counter.ui.activities.MainActivity;
import com.prisaro.counter.ui.activities.MessagingActivity;
import com.prisaro.counter.util.IsoCountry;
import com.prisaro.counter.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;
import relay.RelayServer;

/**
 * The partner link (J18-J24, J28, J29, J31, J36) against the relay stand-in, through the app's
 * screens, workers, services and receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerLinkTest {

    /**
     * Integer.getInteger reads a system property; if relay.port is unset it returns null and
     * unboxing into int throws when the class loads.
     */
    private static final int PORT = Integer.getInteger("relay.port");
    /**
     * The fixed seven-digit channel that both this phone and the simulated partner use.
     */
    private static final String CH = "1234567";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Teardown actions appended as screens, services and servers are opened.
     */
    private final List<Runnable> undo = new ArrayList<>();
    private TestSupport events;
    private RelayServer server;
    private Activity screen;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        events = new TestSupport();
    }

    @After
    public void tearDown() {
        // Reverse order closes the latest-opened objects first, and all of them close before the
        // server is stopped on the next line.
        for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
        if (server != null) server.stop();
        events.close();
        // Clears purchases recorded by a test, so later tests start without owned items.
        BillingClient.clearOwnedPurchasesForTest();
    }

    // ---- the stand-in server and the partner phone

    private void startServer() throws IOException {
        // The default country table, resolved against the working directory.
        startServer(Paths.get("stubs/server/countries.tsv"));
    }

    private void startServer(Path countries) throws IOException {
        // A running server is stopped first, because the new one binds the same port.
        if (server != null) stopServer();
        server = new RelayServer(PORT, countries);
        server.start(RelayServer.SOCKET_TIMEOUT_MS, true);
    }

    private void stopServer() {
        server.stop();
        // Clearing the field keeps tearDown from stopping the same server twice.
        server = null;
    }

    /**
     * Sends the same form shape as the app, data=<URL-encoded value>, and returns the raw body; an
     * error status also surfaces as IOException, which is rethrown unchecked so the helper can be
     * called inside lambdas.
     */
    private static String post(String path, String data) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONArray history() {
        try {
            // The tests read element 0 as the first action posted, so the array is in posting
            // order, one element per accepted action.
            return new JSONArray(post("/historyv2/" + CH + "/", ""));
        } catch (JSONException e) {
            // A reply that is not a JSON array fails the test instead of throwing a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** The partner phone posts an action to the channel. */
    private static void partner(BaseAction action) {
        // The server answers an accepted post with "ACK"; any other reply fails the test here.
        assertEquals("ACK", post("/postv2/" + CH + "/", action.toString()));
    }

    private static BaseAction sent(Contraction c) {
        ActionContractionEntity action = new ActionContractionEntity();
        action.setContraction(c);
        return action;
    }

    /**
     * Start is minutesAgo before now; a positive duration sets endTime to start plus it, while 0
     * leaves endTime 0 for a running contraction. For example contraction(20, 40000) started 20
     * minutes ago and lasted 40 s.
     */
    private static Contraction contraction(long minutesAgo, long durationMillis) {
        Contraction c = new Contraction();
        c.number = 1;
        c.startTime = System.currentTimeMillis() - minutesAgo * 60000;
        c.endTime = durationMillis > 0 ? c.startTime + durationMillis : 0;
        c.duration = durationMillis;
        return c;
    }

    // ---- screens, services, notifications

    private void openMain(int loads) {
        // The count is taken before building, so only loads of this new activity instance are
        // awaited.
        int done = events.count(UIEventContractionsFetchingComplete.class);
        // setup drives the activity through create, start, resume and visible.
        ActivityController<MainActivity> c = main = Robolectric.buildActivity(MainActivity.class).setup();
        undo.add(() -> c.pause().stop().destroy());
        screen = c.get();
        // loads is how many fetch-complete events opening should add; the receive-mode tests pass
        // 2, the others 1.
        events.awaitEvents(UIEventContractionsFetchingComplete.class, done + loads);
    }

    private MessagingActivity openMessaging() {
        ActivityController<MessagingActivity> c = Robolectric.buildActivity(MessagingActivity.class).setup();
        undo.add(() -> c.pause().stop().destroy());
        screen = c.get();
        return c.get();
    }

    private <T extends android.app.Service> T service(Class<T> type, Intent intent) {
        // The intent the app recorded must name the expected service before it is run with one
        // start command.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<T> c = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        undo.add(c::destroy);
        return c.get();
    }

    private static Intent startedService() {
        // Each call removes the next recorded start, so successive calls walk through starts in
        // order and return null when none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Idling the main looper runs the click handler and anything it posted before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a main-screen button and waits until the other one shows. */
    private void press(int button, int shows) {
        click(button);
        waitFor(() -> view(shows).getVisibility() == View.VISIBLE);
    }

    /** Checks the latest dialog's message and answers OK. */
    private void confirm(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The exact message text identifies which confirmation is showing before it is accepted.
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows() {
        return ((RecyclerView) view(R.id.rvContractionsList)).getAdapter().getItemCount();
    }

    private String rowText(int position, int id) {
        RecyclerView.ViewHolder row = ((RecyclerView) view(R.id.rvContractionsList))
                .findViewHolderForAdapterPosition(position);
        // A row not laid out yet has no holder and reads as "", so a polling condition simply
        // stays false.
        return row == null ? "" : ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    private String notice(int id) {
        Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(id);
        // null when no notification with that id is posted; ids are the NotificationManager
        // constants imported above.
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    private boolean notice(int id, int text) {
        return app.getString(text).equals(notice(id));
    }

    private void network(boolean connected) {
        // Connected means an active Wi-Fi NetworkInfo; disconnected sets no active network at all.
        NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        // The receiver is called directly with the broadcast the system would send, so the
        // services it starts or stops are recorded.
        new NetworkStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    // ---- J18-J21: the Messaging screen

    @Test
    public void startTransmittingShowsTheGroupedChannelAndStopsReceiving() throws IOException {
        Locale previous = Locale.getDefault();
        // The default locale is switched for this test and restored in finally, so other tests
        // keep theirs.
        Locale.setDefault(Locale.GERMANY);
        try {
            openMessaging();
            // With no server yet, enabling fails: the error text shows and the stored tx channel
            // stays "0".
            assertEquals(app.getString(R.string.channel_none), text(R.id.txtTxChannel));
            click(R.id.btnTxCode);
            confirm(R.string.confirm_enable_tx);
            waitFor(() -> text(R.id.txtTxChannel).equals(app.getString(R.string.error_tx_code)));
            assertEquals("0", Util.getTxChannel(app));

            startServer();
            click(R.id.btnTxCode);
            confirm(R.string.confirm_enable_tx);
            // Once the server hands out a code, the stored channel is no longer "0".
            waitFor(() -> !"0".equals(Util.getTxChannel(app)));
            String ch = Util.getTxChannel(app);
            // The code is shown as first digit, next three, then the rest; "1234567" reads "1 234
            // 567".
            assertEquals(ch.charAt(0) + " " + ch.substring(1, 4) + " " + ch.substring(4), text(R.id.txtTxChannel));
            assertEquals(app.getString(R.string.disable_tx), text(R.id.btnTxCode));
            // Transmitting and receiving exclude each other: the receive button is disabled, the
            // rx channel stays "0" and the listener service is stopped.
            assertFalse(view(R.id.btnRxCode).isEnabled());
            assertEquals("0", Util.getRxChannel(app));
            assertEquals(ListenerService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            Locale.setDefault(previous);
        }
    }

    @Test
    public void stopTransmittingNeedsTheServersAck() throws IOException {
        startServer();
        Util.setTxChannel(app, CH);
        openMessaging();
        // The server goes away after the screen opens, so the disable request gets no answer.
        stopServer();
        click(R.id.btnTxCode);
        confirm(R.string.confirm_disable_tx);
        waitFor(() -> text(R.id.txtTxChannel).equals(app.getString(R.string.error_disabling_code)));
        // Without the server's reply the tx channel is kept.
        assertEquals(CH, Util.getTxChannel(app));

        startServer();
        // The partner posts one action, so the channel has history before it is disabled.
        partner(new ActionClearHistoryEntity());
        click(R.id.btnTxCode);
        confirm(R.string.confirm_disable_tx);
        waitFor(() -> "0".equals(Util.getTxChannel(app)));
        assertEquals(app.getString(R.string.channel_none), text(R.id.txtTxChannel));
        assertEquals(app.getString(R.string.enable_tx), text(R.id.btnTxCode));
        assertTrue(view(R.id.btnRxCode).isEnabled());
        // Disabling on the server also empties the channel's history, from one entry to none.
        assertEquals(0, history().length());
    }

    /**
     * Opens the receive dialog, types the code into its EditText and accepts it.
     */
    private void enterRxCode(String code) {
        click(R.id.btnRxCode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiveCodeIsCheckedStoredAndStopped() {
        openMessaging();
        // Zero, negative, non-numeric and empty codes are each refused with the error text and
        // leave the channel at "0".
        for (String bad : new String[]{"0", "-5", "abc", ""}) {
            enterRxCode(bad);
            assertEquals(bad, app.getString(R.string.error_rx_code), text(R.id.txtRxChannel));
            assertEquals("0", Util.getRxChannel(app));
        }
        // No refused code started the listener.
        assertNull(startedService());

        enterRxCode("7654321");
        assertEquals("7654321", Util.getRxChannel(app));
        // The display may group the digits, so only digits are compared.
        assertEquals("7654321", text(R.id.txtRxChannel).replaceAll("\\D", ""));
        assertFalse(view(R.id.btnTxCode).isEnabled());
        assertFalse(view(R.id.btnShareCode).isEnabled());
        // Accepting starts ListenerService and reopens MainActivity.
        assertEquals(ListenerService.class.getName(), startedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());

        // In receive mode the same button asks to disable; confirming undoes every change checked
        // above, stopping the listener and reopening MainActivity again.
        click(R.id.btnRxCode);
        confirm(R.string.confirm_disable_rx);
        assertEquals("0", Util.getRxChannel(app));
        assertEquals(app.getString(R.string.channel_none), text(R.id.txtRxChannel));
        assertTrue(view(R.id.btnTxCode).isEnabled());
        assertTrue(view(R.id.btnShareCode).isEnabled());
        assertEquals(ListenerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheCodeAndWifiOpensSettings() {
        Util.setTxChannel(app, CH);
        openMessaging();
        // The description shows the share button's picture.
        Spanned desc = (Spanned) ((TextView) view(R.id.txtDesc)).getText();
        // The first ImageSpan's drawable must have non-empty bounds to be drawn at all.
        assertTrue(desc.getSpans(0, desc.length(), ImageSpan.class)[0].getDrawable().getBounds().width() > 0);
        click(R.id.btnShareCode);
        // Sharing opens a chooser that wraps an ACTION_SEND intent.
        Intent chooser = TestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(CH, text(R.id.txtTxChannel).replaceAll("\\D", ""));
        // The shared text is share_rx_message formatted with the channel exactly as displayed.
        assertEquals(app.getString(R.string.share_rx_message, text(R.id.txtTxChannel)),
                share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.btnWiFiSettings);
        assertEquals(Settings.ACTION_WIFI_IP_SETTINGS, TestSupport.nextStartedActivity().getAction());
    }

    // ---- J22: transmitting

    @Test
    public void transmittingPhonePostsEveryAction() throws Exception {
        startServer();
        Util.setTxChannel(app, CH);
        // Opening in transmit mode produces one fetch-complete event.
        openMain(1);
        press(R.id.btnContractionStart, R.id.btnContractionStop);
        // Each step is awaited in the server history before the next, so the five actions arrive
        // in a known order.
        waitFor(() -> history().length() == 1);
        press(R.id.btnContractionStop, R.id.btnContractionStart);
        waitFor(() -> history().length() == 2);
        click(R.id.btnWater);
        waitFor(() -> history().length() == 3);
        shadowOf(screen).clickMenuItem(R.id.action_remove_last);
        confirm(R.string.confirm_remove_last);
        waitFor(() -> history().length() == 4);
        shadowOf(screen).clickMenuItem(R.id.action_clear);
        confirm(R.string.confirm_clear);
        waitFor(() -> history().length() == 5);

        JSONArray h = history();
        JSONObject started = h.getJSONObject(0).getJSONObject("contraction");
        JSONObject stopped = h.getJSONObject(1).getJSONObject("contraction");
        JSONObject water = h.getJSONObject(2).getJSONObject("contraction");
        assertEquals("contraction", h.getJSONObject(0).getString("action"));
        assertEquals(1, started.getInt("number"));
        // A started contraction is sent with endTime 0.
        assertEquals(0, started.getLong("endTime"));
        // Start and stop carry the same uid, so the partner updates one entry instead of adding a
        // second.
        assertEquals(started.getString("uid"), stopped.getString("uid"));
        assertTrue(stopped.getLong("endTime") >= stopped.getLong("startTime"));
        assertEquals(1, water.getInt("waterBroke"));
        assertEquals("remove", h.getJSONObject(3).getString("action"));
        // Removing the last entry, here the water one, posts that entry's uid as contractionUid.
        assertEquals(water.getString("uid"), h.getJSONObject(3).getString("contractionUid"));
        assertEquals("clearHistory", h.getJSONObject(4).getString("action"));
        // Every action was acknowledged, so nothing was kept for resending.
        assertTrue(FailedAction.getAll().isEmpty());
    }

    @Test
    public void keptActionsAreResentOnPressResumeAndNetworkReturn() throws Exception {
        Util.setTxChannel(app, CH);
        openMain(1);
        NanoHTTPD failing = new NanoHTTPD("127.0.0.1", PORT) { // answers every post with an error
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "error");
            }
        };
        // It holds the relay port, so the app's post gets a 500 and the start is kept as one
        // FailedAction.
        failing.start();
        undo.add(failing::stop);
        press(R.id.btnContractionStart, R.id.btnContractionStop);
        waitFor(() -> FailedAction.getAll().size() == 1);
        // Freeing the port lets startServer bind it below.
        failing.stop();

        startServer(); // the next press sends the kept start before its own stop
        press(R.id.btnContractionStop, R.id.btnContractionStart);
        waitFor(() -> history().length() == 2 && FailedAction.getAll().isEmpty());

        stopServer();
        click(R.id.btnWater);
        waitFor(() -> FailedAction.getAll().size() == 1);
        startServer();
        // Second path: pausing and resuming the main screen resends the kept water action.
        main.pause().resume();
        waitFor(() -> history().length() == 1 && FailedAction.getAll().isEmpty());
        assertEquals(1, history().getJSONObject(0).getJSONObject("contraction").getInt("waterBroke"));

        stopServer();
        press(R.id.btnContractionStart, R.id.btnContractionStop);
        waitFor(() -> FailedAction.getAll().size() == 1);
        startServer();
        // Third path: a connected broadcast starts FailedMessagesSenderService, which the test
        // runs from the recorded intent.
        network(true);
        service(FailedMessagesSenderService.class, startedService());
        waitFor(() -> history().length() == 1 && FailedAction.getAll().isEmpty());
        // The resent action is the kept start, still with endTime 0.
        assertEquals(0, history().getJSONObject(0).getJSONObject("contraction").getLong("endTime"));
    }

    @Test
    public void keptActionIsDroppedOnlyAfterAck() throws IOException {
        startServer();
        ActiveAndroid.initialize(app);
        Util.setTxChannel(app, CH);
        FailedAction refused = new FailedAction();
        refused.actionJSON = "not an action";
        // Two rows are saved before any send: text the server refuses and a valid clear-history
        // action.
        refused.save();
        FailedAction accepted = new FailedAction();
        accepted.actionJSON = new ActionClearHistoryEntity().toString();
        accepted.save();
        FailedMessagesSenderService.sendFailedActions(app);
        // Only the accepted action reaches the history and is deleted; the refused one stays, as
        // its text shows next.
        waitFor(() -> history().length() == 1 && FailedAction.getAll().size() == 1);
        assertEquals("not an action", FailedAction.getAll().get(0).actionJSON);
    }

    // ---- J23: remote mode

    @Test
    public void remotePhoneLoadsHistoryOnOpenAndOnSync() throws Exception {
        startServer();
        // The partner's contraction is already on the server before this phone opens.
        partner(sent(contraction(20, 40000)));
        Util.setRxChannel(app, CH);
        openMain(2);
        waitFor(() -> rows() == 1);
        assertEquals(app.getString(R.string.remote_mode), ShadowToast.getTextOfLatestToast());
        // Remote mode hides the default controls and shows the sync button.
        assertEquals(View.GONE, view(R.id.lytDefaultMode).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnSync).getVisibility());
        // Opening in receive mode also starts the listener service.
        assertEquals(ListenerService.class.getName(), startedService().getComponent().getClassName());

        partner(sent(contraction(5, 50000)));
        int done = events.count(UIEventContractionsFetchingComplete.class);
        view(R.id.btnSync).performClick();
        // A hand-written 15 s loop watches only the event count and never runs the main looper, so
        // the UI updates queued by the sync can be stepped through below.
        long end = System.currentTimeMillis() + 15000;
        while (events.count(UIEventContractionsFetchingComplete.class) == done) {
            assertTrue("sync timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).runOneTask(); // the "fetching started" update alone
        // Between the started and completed updates the progress bar shows and sync is disabled.
        assertEquals(View.VISIBLE, view(R.id.prgBar).getVisibility());
        assertFalse(view(R.id.btnSync).isEnabled());
        // Running the remaining tasks shows the finished state with both partner contractions
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.prgBar).getVisibility());
        assertTrue(view(R.id.btnSync).isEnabled());
        assertEquals(2, rows());
    }

    @Test
    public void remotePhoneFollowsThePartnerLiveAndReconnects() throws Exception {
        startServer();
        Util.setRxChannel(app, CH);
        openMain(2);
        // The listener is run from the intent that opening MainActivity recorded.
        ListenerService listener = service(ListenerService.class, startedService());
        waitFor(() -> listener.isConnected() && notice(N_CONNECTION, R.string.connection_ok_notice));

        // A running start one minute ago; the same object is posted again later with an end to
        // update it.
        Contraction c = contraction(1, 0);
        partner(sent(c));
        waitFor(() -> rows() == 1 && notice(N_CONTRACTION, R.string.contr_start));
        // Adding 40 s to the same uid updates the existing row, which then shows "00:40".
        c.endTime = c.startTime + 40000;
        c.duration = 40000;
        partner(sent(c));
        waitFor(() -> "00:40".equals(rowText(0, R.id.txtDuration)) && notice(N_CONTRACTION, R.string.contr_end));
        Contraction water = contraction(0, 0);
        water.waterBroke = 1;
        // A water-broke entry has its end equal to its start.
        water.endTime = water.startTime;
        partner(sent(water));
        waitFor(() -> rows() == 2 && notice(N_CONTRACTION, R.string.water_broke));
        ActionContractionRemoveEntity remove = new ActionContractionRemoveEntity();
        // Removing by the water entry's uid leaves only the first row.
        remove.setContractionUid(water.uid);
        partner(remove);
        waitFor(() -> rows() == 1 && notice(N_CLEAR_ONE, R.string.noty_remove_last));
        partner(new ActionClearHistoryEntity());
        waitFor(() -> rows() == 0 && notice(N_CLEAR_ONE, R.string.noty_clean));
        assertTrue(Contraction.getAll().isEmpty());

        // Losing the server must flip both isConnected and the connection notice.
        stopServer();
        waitFor(() -> !listener.isConnected() && notice(N_CONNECTION, R.string.connection_broken_notice));
        long lost = SystemClock.uptimeMillis();
        startServer();
        // Each poll advances the main looper clock by one second, so a delayed reconnect gets to
        // run.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return listener.isConnected() && notice(N_CONNECTION, R.string.connection_ok_notice);
        });
        // The reconnect happened no sooner than 10 s of looper time after the loss was seen.
        assertTrue(SystemClock.uptimeMillis() - lost >= 10000);
    }

    @Test
    public void listenerStoppedWhileConnectingReopensNothing() throws Exception {
        Util.setRxChannel(app, CH);
        ServerSocket silent = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress()); // never answers
        ServiceController<ListenerService> c = Robolectric.buildService(ListenerService.class).create();
        // The service is destroyed while its connection attempt is still pending.
        Thread.sleep(500);
        c.destroy();
        silent.close(); // the connection attempt fails after destroy
        // A working server is then available, so any reopen attempt would succeed.
        startServer();
        Thread.sleep(500);
        // 11 s of looper time covers the 10 s reconnect gap seen above, and the sleeps give
        // background threads time; the destroyed listener must still be disconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Thread.sleep(1000);
        assertFalse(c.get().isConnected());
    }

    @Test
    public void partnerActionsUpsertByUidAndSilentModeOnlyStores() {
        ActiveAndroid.initialize(app);
        // handleAction is driven directly: SILENT_MODE stores without notice or UI event, and
        // SAME_THREAD applies the action before returning.
        RemoteContractionManager remote = RemoteContractionManager.getInstance();
        Contraction c = contraction(3, 0);
        remote.handleAction(sent(c).toString(), SILENT_MODE, SAME_THREAD);
        assertEquals(1, Contraction.getAll().size());
        assertNull(notice(N_CONTRACTION));
        assertEquals(0, events.count(UIEventStartContraction.class));

        c.endTime = c.startTime + 30000;
        c.comment = "strong";
        // The same uid again updates the one stored row instead of adding one, and NOT_SILENT_MODE
        // posts the end notice and one stop event.
        remote.handleAction(sent(c).toString(), NOT_SILENT_MODE, SAME_THREAD);
        List<Contraction> all = Contraction.getAll();
        assertEquals(1, all.size());
        assertEquals(c.endTime, all.get(0).endTime);
        assertEquals("strong", all.get(0).comment);
        assertEquals(app.getString(R.string.contr_end), notice(N_CONTRACTION));
        assertEquals(1, events.count(UIEventStopContraction.class));

        // live starts and stops, each pair close together, are applied in the order they came
        for (int i = 0; i < 20; i++) {
            Contraction live = contraction(2, 0);
            // BACKGROUND_THREAD returns before the action is applied, so the result is only
            // checked after waiting.
            remote.handleAction(sent(live).toString(), NOT_SILENT_MODE, BACKGROUND_THREAD);
            live.endTime = live.startTime + 30000;
            remote.handleAction(sent(live).toString(), NOT_SILENT_MODE, BACKGROUND_THREAD);
        }
        // One stop event from above plus 20 here makes 21; 21 rows and no active contraction show
        // each stop was applied after its start.
        waitFor(() -> events.count(UIEventStopContraction.class) == 21);
        assertEquals(21, Contraction.getAll().size());
        assertNull(Contraction.getLastActiveContraction());

        // A silent clear empties storage without posting a notice.
        remote.handleAction(new ActionClearHistoryEntity().toString(), SILENT_MODE, SAME_THREAD);
        assertTrue(Contraction.getAll().isEmpty());
        assertNull(notice(N_CLEAR_ONE));
    }

    // ---- J24: the trial

    /** Nine finished contractions, so the next one is the tenth. */
    private void nineDone() {
        ActiveAndroid.initialize(app);
        // Starts 90 down to 10 minutes ago, oldest saved first, each lasting 40 s.
        for (int i = 9; i >= 1; i--) {
            Contraction c = contraction(i * 10, 40000);
            c.save();
        }
    }

    @Test
    public void tenthFinishedContractionEndsTheTrial() throws IOException {
        startServer();
        Util.setTxChannel(app, CH);
        nineDone();
        openMain(1);
        press(R.id.btnContractionStart, R.id.btnContractionStop);
        waitFor(() -> history().length() == 1);
        // With nine done and the tenth only started, the trial is still on.
        assertFalse(Util.isTrialExpired(app));
        press(R.id.btnContractionStop, R.id.btnContractionStart);
        // Finishing the tenth still posts its stop, and then the trial-expired toast shows.
        waitFor(() -> history().length() == 2
                && app.getString(R.string.trial_expired_noty).equals(ShadowToast.getTextOfLatestToast()));

        // Later actions are still listed locally, 12 rows in all, but none is posted or kept for
        // resending.
        press(R.id.btnContractionStart, R.id.btnContractionStop);
        press(R.id.btnContractionStop, R.id.btnContractionStart);
        click(R.id.btnWater);
        waitFor(() -> rows() == 12);
        assertEquals(2, history().length());
        assertTrue(FailedAction.getAll().isEmpty());

        ShadowToast.reset();
        openMessaging();
        // The messaging screen disables all four buttons and repeats the toast.
        for (int id : new int[]{R.id.btnTxCode, R.id.btnRxCode, R.id.btnShareCode, R.id.btnWiFiSettings}) {
            assertFalse(view(id).isEnabled());
        }
        assertEquals(app.getString(R.string.trial_expired_noty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAdsKeepsTransmittingAfterTheTenth() throws IOException {
        startServer();
        Util.setTxChannel(app, CH);
        // A recorded noads purchase makes the app report full version once the main screen has
        // checked it.
        BillingClient.recordOwnedPurchaseForTest("noads");
        nineDone();
        openMain(1);
        waitFor(() -> Util.isFullVersion(app));
        press(R.id.btnContractionStart, R.id.btnContractionStop);
        press(R.id.btnContractionStop, R.id.btnContractionStart);
        press(R.id.btnContractionStart, R.id.btnContractionStop);
        // All three actions, including the tenth stop and an eleventh start, are posted.
        waitFor(() -> history().length() == 3);
        assertFalse(Util.isTrialExpired(app));
    }

    // ---- J28, J29: boot and network

    @Test
    public void bootStartsTheListenerWhichStoresPartnerActions() throws IOException {
        // With no rx channel, the listener started on boot stops itself.
        new AutostartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ListenerService idle = service(ListenerService.class, startedService());
        assertTrue(shadowOf(idle).isStoppedBySelf());

        startServer();
        Util.setRxChannel(app, CH);
        // Once a channel is set, boot starts a listener that stays running and connects.
        new AutostartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ListenerService listener = service(ListenerService.class, startedService());
        assertFalse(shadowOf(listener).isStoppedBySelf());
        waitFor(() -> listener.isConnected() && notice(N_CONNECTION) != null);
        Contraction c = contraction(2, 30000);
        partner(sent(c));
        waitFor(() -> notice(N_CONTRACTION, R.string.contr_end));
        ActiveAndroid.initialize(app); // the storage of this phone, not an earlier one
        assertNotNull(Contraction.getByUID(c.uid));
    }

    @Test
    public void networkChangeStartsSenderAndListenerAndStopsTheListener() {
        Util.setRxChannel(app, CH);
        // Connected: the sender service is started first, then the listener.
        network(true);
        assertEquals(FailedMessagesSenderService.class.getName(), startedService().getComponent().getClassName());
        assertEquals(ListenerService.class.getName(), startedService().getComponent().getClassName());
        // Disconnected: nothing new starts and the listener is stopped.
        network(false);
        assertNull(startedService());
        assertEquals(ListenerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // ---- J31: country

    @Test
    public void countryIsStoredOnceADayAndEmptyRepliesAreAskedAgain() throws IOException {
        // AsyncTasks run inline on the calling thread, so each fetch completes inside the call
        // apart from results posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        IsoCountry country = new IsoCountry(app);
        Path table = Files.createTempFile("countries", ".tsv");
        Files.writeString(table, "10.0.0.0/8\tDE\n");
        country.fetch(); // no server
        startServer(table);
        country.fetch(); // loopback is not in the table: ""
        shadowOf(Looper.getMainLooper()).idle();
        // Neither a failed request nor an empty reply stores the country or the fetch time, so the
        // next call asks again.
        assertFalse(prefs.contains(IsoCountry.PREF_ISO_COUNTRY));
        assertFalse(prefs.contains(IsoCountry.PREF_LAST_ISO_COUNTRY_FETCHED));

        // The default table gives loopback "US".
        startServer();
        country.fetch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("US", prefs.getString(IsoCountry.PREF_ISO_COUNTRY, null));

        // The table now maps loopback to DE, but a fetch within a day of the last one keeps "US".
        Files.writeString(table, "127.0.0.0/8\tDE\n");
        startServer(table);
        country.fetch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("US", prefs.getString(IsoCountry.PREF_ISO_COUNTRY, null));
        // Backdating the last fetch by 25 hours lets the next fetch through, which stores "DE".
        prefs.edit().putLong(IsoCountry.PREF_LAST_ISO_COUNTRY_FETCHED,
                System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        country.fetch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DE", prefs.getString(IsoCountry.PREF_ISO_COUNTRY, null));
        Files.delete(table);
    }

    // ---- J36: a bound client

    @Test
    public void boundClientSendsOnlyOverTheOpenSocket() throws IOException {
        startServer();
        Util.setRxChannel(app, CH);
        ServiceController<ListenerService> c = Robolectric.buildService(ListenerService.class).create();
        undo.add(c::destroy);
        // Binding returns a ChatServiceBinder whose service is used directly.
        ListenerService listener = ((ListenerService.ChatServiceBinder)
                c.get().onBind(new Intent(app, ListenerService.class))).getService();
        waitFor(listener::isConnected);
        // sendChatEvent returns true while the socket is open and false once the server has gone.
        assertTrue(listener.sendChatEvent("hello"));
        stopServer();
        waitFor(() -> !listener.isConnected());
        assertFalse(listener.sendChatEvent("hello"));
    }
}
