/*
 * Drives the main screen under Robolectric the way a user does, by tapping its buttons, row popup
 * menus, options menu and dialog buttons. Each test then checks both the shown rows and the stored
 * Contraction records. Most tests either open an empty screen, or first open the database and
 * store contractions so the screen's first load picks them up. open() waits for that load's event
 * so the assertions see the finished list. Work done off the main thread is awaited with waitFor
 * or event counts, and posted main-looper tasks are run with idle(). The shared controller and
 * event counter are torn down after every test.
 */
package com.prisaro.counter.ui;

import static com.prisaro.counter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;

import com.prisaro.counter.R;
import com.prisaro.counter.TestSupport;
import com.prisaro.counter.events.UIEventContractionsFetchingComplete;
import com.prisaro.counter.events.UIEventStartContraction;
import com.prisaro.counter.models.Contraction;
import com.prisaro.counter.ui.activities.HelpActivity;
import com.prisaro.counter.ui.activities.MainActivity;
import com.prisaro.counter.ui.widget.ContractionWidget;
import com.prisaro.counter.util.LocalPersistence;
import com.prisaro.counter.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen's jobs, driven through its buttons, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts events posted by the app. It is created lazily by open(), so a test that calls
     * close() itself must set it to null before opening again.
     */
    private TestSupport events;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Opens the main screen as the launcher does and waits for the first load of the list. */
    private MainActivity open() {
        if (events == null) events = new TestSupport();
        // Takes the count before building the screen and then waits for one more. This way a load
        // event from an earlier opening in the same test cannot satisfy the wait.
        int loads = events.count(UIEventContractionsFetchingComplete.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        events.awaitEvents(UIEventContractionsFetchingComplete.class, loads + 1);
        return activity;
    }

    @After
    public void close() {
        // Runs the lifecycle to destroyed, so the next opening in a test or a new test starts from
        // onCreate again.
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
        // A hidden field reads as an empty string, so tests compare an invisible interval, number
        // or notice against "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** Start now, then waits until the running contraction shows. */
    private void start() {
        click(R.id.btnContractionStart);
        // Starting is finished off the main thread, so the test polls until the stop button
        // replaces the start button.
        waitFor(() -> view(R.id.btnContractionStop).getVisibility() == View.VISIBLE);
    }

    /** Moves the running contraction's start back, as if it had run that long. */
    private static void runFor(long millis) {
        Contraction active = Contraction.getLastActiveContraction();
        // Moving startTime back by 45000 makes a stop right after it record a duration of about 45
        // seconds without waiting.
        active.startTime -= millis;
        active.save();
    }

    /** A stopped contraction stored before the screen opens, startMinutes ago. */
    private static Contraction stored(int number, double startMinutes, long durationMillis) {
        Contraction c = new Contraction();
        c.number = number;
        // A fractional count of minutes is allowed: 0.5 becomes 30000 ms before now.
        c.startTime = System.currentTimeMillis() - (long) (startMinutes * 60000);
        // A duration of 0 leaves endTime at 0, which the reopening test uses to store a
        // contraction that is still running.
        c.endTime = durationMillis > 0 ? c.startTime + durationMillis : 0;
        c.save();
        return c;
    }

    /** Opens a row's popup menu and picks its item at this position. */
    private void pickFromRowMenu(int row, int item) {
        list().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btnContext).performClick();
        // Runs the posted tasks so the popup window is added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The popup is the most recently added window, and its item list is found inside it. In
        // these tests, position 0 opens the comment dialog and position 1 the removal
        // confirmation.
        ListView items = findList(windows.get(windows.size() - 1));
        items.performItemClick(items.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findList(View view) {
        // Searches depth first and returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers the latest dialog with this button. */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickFromMenu(int id) {
        // Runs the posted work after the menu click, so the confirmation dialog or list change is
        // in place for the next step.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows() {
        return list().getAdapter().getItemCount();
    }

    private void stop() {
        click(R.id.btnContractionStop);
        waitFor(() -> view(R.id.btnContractionStart).getVisibility() == View.VISIBLE);
    }

    @Test
    public void firstStartWelcomesAndAsksForNotifications() {
        open();
        // Opening the screen must already have registered the notification channel that the later
        // notifications use.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("counter_channel"));
        assertEquals("Start", ((TextView) view(R.id.btnContractionStart)).getText().toString());
        assertEquals("Waters broke", ((TextView) view(R.id.btnWater)).getText().toString());
        assertEquals(View.GONE, view(R.id.btnContractionStop).getVisibility());

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.welcome_message), shadowOf(welcome).getMessage().toString());
        // OK on the welcome dialog leads to the help screen.
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HelpActivity.class.getName(),
                TestSupport.nextStartedActivity().getComponent().getClassName());

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // Feeds the answers to the permission request directly. A grant shows no toast, while a
        // denial shows the notifications_denied toast.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.notifications_denied), ShadowToast.getTextOfLatestToast());

        // The welcome shows once per install.
        controller.pause().stop().destroy();
        // Clears the recorded dialog so that a null below proves the second opening showed none.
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
        // While a contraction runs, the waters-broke button and the more menu are disabled and the
        // screen is kept on.
        assertFalse(view(R.id.btnWater).isEnabled());
        assertTrue(view(R.id.content).getKeepScreenOn());
        assertFalse(activity.getWindow().getDecorView().findViewById(R.id.action_more).isEnabled());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification started = shadowOf(notifications).getNotification(1);
        assertEquals("Contraction started", shadowOf(started).getContentText().toString());
        assertEquals("counter_channel", started.getChannelId());
        // Tapping the notification must lead back to the main screen.
        Intent tap = shadowOf(started.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        runFor(45000);
        stop();
        Contraction stored = Contraction.getLast();
        assertEquals(1, stored.number);
        // The stored duration may differ from 45000 by up to 1000 ms, because real time passes
        // between runFor and the stop.
        assertEquals(45000, stored.duration, 1000);
        assertEquals("00:45", rowText(0, R.id.txtDuration));
        assertEquals(Contraction.timestampToTimeString(stored.endTime), rowText(0, R.id.txtEnd));
        assertEquals(app.getString(R.string.event_dur_30_sec), rowText(0, R.id.txtNotice));
        assertEquals(View.GONE, view(R.id.frmTimer).getVisibility());
        assertFalse(view(R.id.content).getKeepScreenOn());
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.action_more).isEnabled());
        // The stop replaces the notification with id 1 rather than posting a new one.
        assertEquals("Contraction ended",
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
    }

    @Test
    public void screenStaysOnForThreeMinutesOfAContraction() {
        open();
        start();
        // Advances the main looper clock. The screen stays on at 2 minutes and is released once 3
        // minutes have passed.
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
        // The waters-broke row shows its time and label in the notice field and has no number.
        assertEquals(Contraction.timestampToTimeString(water.startTime) + " ► Waters broke",
                rowText(0, R.id.txtNotice));
        assertEquals("", rowText(0, R.id.txtNumber));
    }

    @Test
    public void reopeningRebuildsTheListAndTheRunningTimer() {
        // The database must be open before rows are stored ahead of the screen's first load.
        ActiveAndroid.initialize(app);
        stored(4, 20, 40000);
        stored(7, 10, 50000);
        Contraction running = stored(9, 1, 0);
        // Posts a started notice before opening; the assertion after open() shows that opening
        // clears notification 1.
        com.prisaro.counter.controller.NotificationManager.getInstance().startNotification(1,
                R.string.contr_start, R.string.app_name, R.string.contr_start, false);
        open();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
        // Stored numbers 4, 7 and 9 are renumbered 1 to 3 on load. Row 1's interval is 20 − 10 =
        // 10:00 minutes and row 2's is 10 − 1 = 09:00. The running row keeps its timer and stop
        // button.
        assertEquals(3, rows());
        assertEquals("2", rowText(1, R.id.txtNumber));
        assertEquals("10:00", rowText(1, R.id.txtInterval));
        assertEquals("00:50", rowText(1, R.id.txtDuration));
        assertEquals("09:00", rowText(2, R.id.txtInterval));
        assertEquals(3, Contraction.getByUID(running.uid).number);
        assertEquals(View.VISIBLE, view(R.id.frmTimer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnContractionStop).getVisibility());
    }

    @Test
    public void commentIsSavedOnOkAndKeptOnCancel() {
        ActiveAndroid.initialize(app);
        Contraction c = stored(1, 5, 40000);
        open();
        pickFromRowMenu(0, 0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("back pain");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("back pain", Contraction.getByUID(c.uid).comment);
        assertEquals("back pain", rowText(0, R.id.txtComment));

        pickFromRowMenu(0, 0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("other");
        // Cancel keeps the stored comment and the shown one unchanged.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("back pain", Contraction.getByUID(c.uid).comment);
        assertEquals("back pain", rowText(0, R.id.txtComment));
    }

    @Test
    public void removingOneRenumbersAndRecomputesTheRest() {
        ActiveAndroid.initialize(app);
        stored(1, 20, 40000);
        stored(2, 10, 40000);
        stored(3, 0.5, 20000);
        open();
        // Removes the middle row, stored 10 minutes ago. The last row, stored 0.5 minutes ago,
        // becomes number 2, and its interval is recomputed from the first row as 20 − 0.5 = 19:30.
        pickFromRowMenu(1, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows() == 2);
        assertEquals("2", rowText(1, R.id.txtNumber));
        assertEquals("19:30", rowText(1, R.id.txtInterval));
    }

    @Test
    public void removingTheFirstLeavesTheNewFirstWithoutInterval() {
        ActiveAndroid.initialize(app);
        stored(1, 20, 40000);
        Contraction second = stored(2, 10, 40000);
        stored(3, 0.5, 20000);
        open();
        // Before the removal, the second row's interval is 20 − 10 = 10:00.
        assertEquals("10:00", rowText(1, R.id.txtInterval));
        pickFromRowMenu(0, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows() == 2);
        assertEquals("1", rowText(0, R.id.txtNumber));
        assertEquals("", rowText(0, R.id.txtInterval));
        // After the first row is removed, the new first row is numbered 1 and its stored interval
        // is reset to 0, so it shows no interval.
        assertEquals(0, Contraction.getByUID(second.uid).interval);
    }

    @Test
    public void removeLastKeepsTheNextNumber() {
        open();
        start();
        stop();
        start();
        stop();
        click(R.id.btnWater);
        waitFor(() -> rows() == 3);
        // Remove last takes away the newest row, which here is the waters-broke row, not a
        // contraction.
        pickFromMenu(R.id.action_remove_last);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs only the removal task. The tap below then hits a row view from the old layout while
        // the adapter is already shorter, and the test passes only if that tap neither throws nor
        // changes the data.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the removal, not yet the layout
        // a row's menu tapped before the list is laid out again
        list().getChildAt(0).findViewById(R.id.btnContext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows());
        assertNull(Contraction.getFirstWaterBroke());
        start();
        // The next start continues from the remaining rows as number 3.
        assertEquals("3", rowText(2, R.id.txtNumber));
        stop();

        pickFromMenu(R.id.action_clear);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows());
        assertTrue(Contraction.getAll().isEmpty());
        // Remove last on an empty list is confirmed without error, and numbering restarts at 1.
        pickFromMenu(R.id.action_remove_last);
        answer(DialogInterface.BUTTON_POSITIVE);
        start();
        assertEquals("1", rowText(0, R.id.txtNumber));
    }

    @Test
    public void adviceNoticesCanBeHiddenAndStayHidden() {
        ActiveAndroid.initialize(app);
        stored(1, 10, 40000);
        open();
        assertEquals(app.getString(R.string.event_dur_30_sec), rowText(0, R.id.txtNotice));
        pickFromMenu(R.id.action_disable_events);
        assertEquals(app.getString(R.string.action_disable_events_notice), ShadowToast.getTextOfLatestToast());
        assertEquals("", rowText(0, R.id.txtNotice));

        // close() also closes the event counter, so it is set to null to have open() make a new
        // one.
        close();
        events = null;
        open();
        assertEquals("", rowText(0, R.id.txtNotice));
        // The setting survives reopening. Building the options menu by hand shows the hide item
        // checked.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_disable_events).isChecked());
    }

    @Test
    public void exitEndsTheApp() {
        open();
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into an exception carrying its status, so the exit menu item can be
        // tested without ending the test run. All other permission checks are let through,
        // including the one needed to restore the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(activity).clickMenuItem(R.id.action_exit);
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restores the previous manager even when the assertion fails, so later tests can exit
            // normally.
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oldListIsImportedOnceWithFinishedContractionsOnly() {
        // The cast picks the constructor taking a previous contraction rather than the one taking
        // a notice string.
        com.prisaro.counter.Contraction first = new com.prisaro.counter.Contraction((com.prisaro.counter.Contraction) null);
        first.stop();
        com.prisaro.counter.Contraction second = new com.prisaro.counter.Contraction(first);
        second.stop();
        // The old list holds a notice, two stopped contractions and one that was never stopped.
        // Only the two stopped ones are imported.
        ArrayList<com.prisaro.counter.Contraction> old = new ArrayList<>(Arrays.asList(
                new com.prisaro.counter.Contraction("a notice"), first, second,
                new com.prisaro.counter.Contraction(second)));
        LocalPersistence.writeObjectToFile(app, old, "list");
        open();
        assertEquals(2, rows());
        assertEquals("1", rowText(0, R.id.txtNumber));
        // The last imported row keeps the start time of the second old contraction.
        assertEquals(second.getStartTimestamp(), Contraction.getLast().startTime);

        pickFromMenu(R.id.action_clear);
        answer(DialogInterface.BUTTON_POSITIVE);
        close();
        events = null;
        // After clearing and reopening, the old file is not imported again.
        open();
        assertEquals(0, rows());
    }

    @Test
    public void doubleTapsStartOneContractionAndStopItOnce() throws InterruptedException {
        open();
        for (int round = 0; round < 3; round++) {
            // Two taps in a row must still start only one contraction, and two taps on stop must
            // end it only once.
            click(R.id.btnContractionStart);
            click(R.id.btnContractionStart);
            waitFor(() -> view(R.id.btnContractionStop).getVisibility() == View.VISIBLE);
            Thread.sleep(300); // time for the worker to add a second running row
            // After the wait, exactly one stored row has no end time.
            assertEquals(1, Contraction.getAll().stream().filter(c -> c.endTime == 0).count());
            click(R.id.btnContractionStop);
            click(R.id.btnContractionStop);
            waitFor(() -> view(R.id.btnContractionStart).getVisibility() == View.VISIBLE);
            Thread.sleep(300); // time for the worker to stop it a second time
        }
        List<Contraction> stored = Contraction.getAll();
        assertEquals(3, stored.size());
        assertEquals(3, rows());
        for (int i = 1; i < 3; i++) {
            // Each stored interval equals the difference between consecutive start times, so no
            // duplicate start or stop disturbed them.
            assertEquals(stored.get(i).startTime - stored.get(i - 1).startTime, stored.get(i).interval);
        }
    }

    @Test
    public void widgetWatersBrokeActsOnceAcrossResumes() throws InterruptedException {
        open();
        // Delivers the widget's waters-broke action as a new intent while the screen is paused, as
        // a widget tap on an open app does.
        controller.pause().newIntent(new Intent(app, MainActivity.class)
                .setAction(ContractionWidget.ACTION_WIDGET_WATER_BROKE)).resume();
        waitFor(() -> rows() == 1);
        // A second pause and resume must not handle the same intent again.
        controller.pause().resume();
        Thread.sleep(500); // time for the worker to add a repeated row
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows());
        assertEquals(1, Contraction.getAll().size());
    }

    @Test
    public void widgetButtonsOpenTheAppAndActOnlyInLocalMode() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Creates a widget with the shadow manager so its buttons can be clicked like real views.
        int id = shadowOf(widgets).createWidget(ContractionWidget.class, R.layout.widget_layout);
        View widget = shadowOf(widgets).getViewFor(id);
        widget.findViewById(R.id.btnStartApp).performClick();
        Intent openApp = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), openApp.getComponent().getClassName());
        // The open-app button starts the main screen with no action, unlike the two action
        // buttons.
        assertNull(openApp.getAction());
        widget.findViewById(R.id.wgtBtnWater).performClick();
        assertEquals(ContractionWidget.ACTION_WIDGET_WATER_BROKE, shadowOf(app).getNextStartedActivity().getAction());
        widget.findViewById(R.id.wgtBtnTrigger).performClick();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(ContractionWidget.ACTION_WIDGET_START_CONTRACTION, start.getAction());

        // Stored with old numbers, so the first load renumbers and saves them before the start.
        ActiveAndroid.initialize(app);
        // Stored as numbers 5 and 9, which the first load renumbers to 1 and 2, so the widget's
        // start becomes number 3.
        stored(5, 20, 40000);
        stored(9, 10, 40000);
        events = new TestSupport();
        // Builds the screen with the widget's start intent. The test waits for the load and then
        // the start, since the start comes after the renumbering.
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
        events.awaitEvents(UIEventContractionsFetchingComplete.class, 1);
        events.awaitEvents(UIEventStartContraction.class, 1);
        assertEquals(View.VISIBLE, view(R.id.btnContractionStop).getVisibility());
        assertEquals(3, Contraction.getLast().number);
        assertEquals("3", rowText(2, R.id.txtNumber));
        controller.pause().stop().destroy();

        // In remote mode the widget's start does nothing.
        Contraction.removeAll();
        // With this channel set, the screen hides the default-mode layout and the widget's start
        // intent stores no contraction.
        Util.setRxChannel(app, "1234567");
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.lytDefaultMode).getVisibility());
        assertNull(Contraction.getLast());
    }
}
