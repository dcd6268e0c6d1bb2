package com.prisaro.counter.ui;

import static com.prisaro.counter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prisaro.counter.R;
import com.prisaro.counter.TestSupport;
import com.prisaro.counter.events.UIEventContractionsFetchingComplete;
import com.prisaro.counter.models.Contraction;
import com.prisaro.counter.ui.activities.HelpActivity;
import com.prisaro.counter.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The main screen's jobs, driven through its buttons, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport events;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Opens the main screen as the launcher does and waits for the first load of the list. */
    private MainActivity open() {
        if (events == null) events = new TestSupport();
        int loads = events.count(UIEventContractionsFetchingComplete.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        events.awaitEvents(UIEventContractionsFetchingComplete.class, loads + 1);
        return activity;
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        if (events != null) events.close();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rvContractionsList);
    }

    /** The text of a view in the row at this position of the list. */
    private String rowText(int position, int id) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is shown", holder);
        TextView text = holder.itemView.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** Start now, then waits until the running contraction shows. */
    private void start() {
        click(R.id.btnContractionStart);
        waitFor(() -> view(R.id.btnContractionStop).getVisibility() == View.VISIBLE);
    }

    /** Moves the running contraction's start back, as if it had run that long. */
    private static void runFor(long millis) {
        Contraction active = Contraction.getLastActiveContraction();
        active.startTime -= millis;
        active.save();
    }

    private void stop() {
        click(R.id.btnContractionStop);
        waitFor(() -> view(R.id.btnContractionStart).getVisibility() == View.VISIBLE);
    }

    @Test
    public void firstStartWelcomesAndAsksForNotifications() {
        open();
        assertEquals("Start", ((TextView) view(R.id.btnContractionStart)).getText().toString());
        assertEquals("Waters broke", ((TextView) view(R.id.btnWater)).getText().toString());
        assertEquals(View.GONE, view(R.id.btnContractionStop).getVisibility());

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.welcome_message), shadowOf(welcome).getMessage().toString());
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HelpActivity.class.getName(),
                TestSupport.nextStartedActivity().getComponent().getClassName());

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.notifications_denied), ShadowToast.getTextOfLatestToast());

        // The welcome shows once per install.
        controller.pause().stop().destroy();
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startAndStopRecordAContractionWithItsNotice() {
        open();
        start();
        assertEquals("1", rowText(0, R.id.txtNumber));
        assertEquals(View.VISIBLE, view(R.id.frmTimer).getVisibility());
        assertEquals(View.GONE, view(R.id.btnContractionStart).getVisibility());
        assertFalse(view(R.id.btnWater).isEnabled());
        assertTrue(view(R.id.content).getKeepScreenOn());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification started = shadowOf(notifications).getNotification(1);
        assertEquals("Contraction started", shadowOf(started).getContentText().toString());

        runFor(45000);
        stop();
        Contraction stored = Contraction.getLast();
        assertEquals(1, stored.number);
        assertEquals(45000, stored.duration, 1000);
        assertEquals("00:45", rowText(0, R.id.txtDuration));
        assertEquals(Contraction.timestampToTimeString(stored.endTime), rowText(0, R.id.txtEnd));
        assertEquals(app.getString(R.string.event_dur_30_sec), rowText(0, R.id.txtNotice));
        assertEquals(View.GONE, view(R.id.frmTimer).getVisibility());
        assertFalse(view(R.id.content).getKeepScreenOn());
        assertEquals("Contraction ended",
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
    }

    @Test
    public void screenStaysOnForThreeMinutesOfAContraction() {
        open();
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(view(R.id.content).getKeepScreenOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(view(R.id.content).getKeepScreenOn());
    }

    @Test
    public void watersBrokeAddsItsRow() {
        open();
        click(R.id.btnWater);
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        Contraction water = Contraction.getFirstWaterBroke();
        assertEquals(Contraction.timestampToTimeString(water.startTime) + " ► Waters broke",
                rowText(0, R.id.txtNotice));
        assertEquals("", rowText(0, R.id.txtNumber));
    }
}
