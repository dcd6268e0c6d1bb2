/*
 * Drives the main contraction-timing screen: start, stop and water-broke buttons call
 * ContractionManager, and the screen is redrawn only when EventBus events come back, which are
 * handled by the onUIEvent methods. A RecyclerView with ContractionsAdapter holds the list, and a
 * Chronometer shows the running contraction. Any stored receive channel other than "0" hides the
 * default controls, shows a sync button, starts ListenerService and reloads history through
 * RemoteContractionManager. The activity also shows a one-time welcome dialog, loads banner ads
 * after the ad-free period, and syncs a stored no-ads flag with Play Billing purchases.
 */
package com.prisaro.counter.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.prisaro.counter.R;
import com.prisaro.counter.controller.AdController;
import com.prisaro.counter.controller.ContractionManager;
import com.prisaro.counter.controller.RemoteContractionManager;
import com.prisaro.counter.events.UIEventContractionsFetched;
import com.prisaro.counter.events.UIEventContractionsFetchingComplete;
import com.prisaro.counter.events.UIEventContractionsFetchingStarted;
import com.prisaro.counter.events.UIEventRemoveAllContractions;
import com.prisaro.counter.events.UIEventRemoveLastContraction;
import com.prisaro.counter.events.UIEventStartContraction;
import com.prisaro.counter.events.UIEventStopContraction;
import com.prisaro.counter.events.UIEventTrialPeriodExpired;
import com.prisaro.counter.events.UIEventWaterBroke;
import com.prisaro.counter.models.Contraction;
import com.prisaro.counter.service.FailedMessagesSenderService;
import com.prisaro.counter.service.ListenerService;
import com.prisaro.counter.ui.adaptors.ContractionsAdapter;
import com.prisaro.counter.util.ImportHelper;
import com.prisaro.counter.util.Util;
import com.prisaro.crossads.CrossAds;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Implements the adapter callbacks for commenting on and removing a contraction. Its button, menu
 * and timer fields are shared by the EventBus handlers, which can run on any thread, so every view
 * change inside them goes through runOnUiThread.
 */
public class MainActivity extends AppCompatActivity implements ContractionsAdapter.Callbacks {

    /**
     * 60 * 60 * 2 * 1000 = 7,200,000 ms. This is the minimum time since installation before banner
     * ads are loaded: at startup, when the no-ads flag is cleared, and on the help screen.
     */
    static final long AD_FREE_PERIOD_MILLIS = 60L * 60 * 2 * 1000; // 2 hours

    /**
     * Built in onCreate with the ad views and the country flag; handlePurchases shows or hides ads
     * through it when the no-ads state changes.
     */
    private AdController mAdController;
    /**
     * Preference key for the no-ads flag, stored as an int: 1 means bought, and any other value or
     * a missing key means not bought.
     */
    private static final String PREF_NOADS = "noADS";
    @SuppressWarnings("FieldCanBeLocal")
    private RecyclerView rvContractionsList;
    /**
     * Root view whose keep-screen-on flag is set while a contraction runs and cleared 3 minutes
     * later or on stop.
     */
    private View content;
    /**
     * One handler for all keep-screen timeouts, so removeCallbacksAndMessages(null) in
     * setKeepScreenLongerTimeoutOn can cancel the earlier pending timeout.
     */
    private final Handler mKeepScreenHandler = new Handler();

    private Button btnContractionStart;
    private Button btnContractionStop;
    private Button btnWaterBroke;
    private Button btnSync;
    private FrameLayout frmTimer;
    private FrameLayout prgBar;
    private Chronometer chrTimer;

    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu exists; every handler that
     * uses it checks for null first.
     */
    private MenuItem mActionBarMoreMenu;

    /**
     * Instance field, so it is false again whenever the activity is recreated; only the first
     * onStart of each instance triggers a fetch, and later restarts of the same instance do not.
     */
    private boolean mContractionsFetchedAtFirstStart = false;


    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events posted while the activity is
        // stopped are not seen; the screen catches up from the fetch and the events that follow.
        EventBus.getDefault().register(this);
        if (!mContractionsFetchedAtFirstStart) {
            Timber.d("Contractions not Fetched yet. Start fetching.");
            // The result comes back as UIEventContractionsFetchingStarted,
            // UIEventContractionsFetched and UIEventContractionsFetchingComplete, which fill the
            // list and unlock the buttons.
            ContractionManager.getInstance().fetchContractions();
            mContractionsFetchedAtFirstStart = true;
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onUIEvent(final UIEventStartContraction event) {
        getAdapter().placeContraction(event.contraction);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (mActionBarMoreMenu != null) {
                    // The overflow menu stays disabled until the contraction stops.
                    mActionBarMoreMenu.setEnabled(false);
                }

                // The timer counts from the contraction's own start time, so a contraction started
                // elsewhere shows its true elapsed time.
                startTimer(event.contraction);
                setKeepScreenLongerTimeoutOn();
                // Water broke is disabled during a contraction and enabled again by the stop
                // event; start and stop swap visibility so only one shows at a time.
                btnWaterBroke.setEnabled(false);
                btnContractionStart.setVisibility(View.GONE);
                btnContractionStop.setVisibility(View.VISIBLE);

                getAdapter().notifyDataSetChanged();
                // Scrolls to the last item, index count minus one, where the new contraction was
                // placed.
                rvContractionsList.smoothScrollToPosition(getAdapter().getItemCount() - 1);
            }

        });
    }

    @Subscribe
    public void onUIEvent(UIEventStopContraction contraction) {
        // The stopped contraction is passed back to the adapter so its row shows the final values.
        getAdapter().placeContraction(contraction.contraction);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mActionBarMoreMenu != null) {
                    mActionBarMoreMenu.setEnabled(true);
                }

                setKeepScreenLongerTimeoutOff();
                btnWaterBroke.setEnabled(true);
                btnContractionStart.setVisibility(View.VISIBLE);
                btnContractionStop.setVisibility(View.GONE);
                stopTimer();

                getAdapter().notifyDataSetChanged();
                rvContractionsList.smoothScrollToPosition(getAdapter().getItemCount());
            }

        });
    }

    @Subscribe
    public void onUIEvent(UIEventWaterBroke broke) {
        // The water-broke record goes into the list like a contraction; no buttons or timer
        // change.
        getAdapter().placeContraction(broke.contraction);
        notifyAdapterAndScrollToEnd();
    }

    @Subscribe
    public void onUIEvent(UIEventRemoveAllContractions contractions) {
        getAdapter().removeAllItems();
        notifyAdapterAndScrollToEnd();
    }

    @Subscribe
    public void onUIEvent(UIEventRemoveLastContraction contraction) {
        getAdapter().removeLastItem();
        notifyAdapterAndScrollToEnd();
    }

    @Subscribe
    public void onUIEvent(UIEventContractionsFetched fetched) {
        Timber.d("UIEventContractionsFetched receive " + fetched.contractions.size() + " contractions");
        // Replaces the whole list with the fetched contractions; the size is logged first for
        // tracing.
        getAdapter().setItems(fetched.contractions);
        notifyAdapterAndScrollToEnd();
    }

    @Subscribe
    public void onUIEvent(UIEventContractionsFetchingStarted started) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mActionBarMoreMenu != null) {
                    mActionBarMoreMenu.setEnabled(false);
                }
                // While fetching, the progress bar replaces the timer and every action button plus
                // the sync button are disabled, so no start or stop can run against a list that is
                // being reloaded.
                prgBar.setVisibility(View.VISIBLE);
                frmTimer.setVisibility(View.GONE);
                btnWaterBroke.setEnabled(false);
                btnContractionStart.setEnabled(false);
                btnContractionStop.setEnabled(false);
                btnSync.setEnabled(false);
            }
        });
    }

    @Subscribe
    public void onUIEvent(UIEventContractionsFetchingComplete complete) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mActionBarMoreMenu != null) {
                    mActionBarMoreMenu.setEnabled(true);
                }
                // Enables all buttons again, but visibility is left as set by the start and stop
                // handlers, so only the matching one of start or stop can be tapped. The timer
                // frame is not shown again here; startTimer shows it.
                prgBar.setVisibility(View.GONE);
                btnWaterBroke.setEnabled(true);
                btnContractionStart.setEnabled(true);
                btnContractionStop.setEnabled(true);
                btnSync.setEnabled(true);
            }
        });
    }

    @Subscribe
    public void onUIEvent(UIEventTrialPeriodExpired expired) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(MainActivity.this, R.string.trial_expired_noty, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shared by every event that changes the list without starting or stopping a contraction.
     */
    private void notifyAdapterAndScrollToEnd() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getAdapter().notifyDataSetChanged();
                // For an empty list, index count minus one would be -1, so position 0 is used
                // instead; for 5 items the scroll goes to index 4.
                int scrollPosition = getAdapter().getItemCount() > 0 ? getAdapter().getItemCount() - 1 : 0;
                rvContractionsList.scrollToPosition(scrollPosition);
            }

        });
    }

    @Override
    public void onContractionComment(final Contraction contraction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edtComment = new EditText(this);
        builder.setTitle(R.string.comment_contraction);
        builder.setView(edtComment);
        edtComment.setText(contraction.comment);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which) {
                contraction.comment = edtComment.getText().toString();
                contraction.save();

                getAdapter().notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onContractionRemove(Contraction contraction) {
        // After the removal the full list is fetched again, and the screen updates from the
        // UIEventContractionsFetched event instead of editing the adapter here.
        ContractionManager.getInstance().remove(contraction);
        ContractionManager.getInstance().fetchContractions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate, which the splash screen library
        // needs in order to switch the theme in time.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // ActiveAndroid must be set up before anything below reads or writes contractions,
        // including the adapter, the fetch in onStart and the legacy import.
        ActiveAndroid.initialize(this);
        setContentView(R.layout.activity_main);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String countryCode = preferences.getString("pref_iso_country", null);
        // The last argument is true only when the stored country code is exactly "RU"; a missing
        // preference gives null and so false.
        mAdController = new AdController(this,
                findViewById(R.id.adView),
                findViewById(R.id.adViewYa),
                findViewById(R.id.native_ad_container),
                "RU".equals(countryCode));

        content = findViewById(R.id.content);
        prgBar = findViewById(R.id.prgBar);
        btnSync = findViewById(R.id.btnSync);
        btnWaterBroke = findViewById(R.id.btnWater);
        btnContractionStart = findViewById(R.id.btnContractionStart);
        btnContractionStop = findViewById(R.id.btnContractionStop);
        btnContractionStart.setOnClickListener(view -> {
            // Each button first resends actions that failed before, so the pending ones are sent
            // ahead of the new action.
            FailedMessagesSenderService.sendFailedActions(MainActivity.this);
            ContractionManager.getInstance().startContraction();
        });
        btnContractionStop.setOnClickListener(view -> {
            FailedMessagesSenderService.sendFailedActions(MainActivity.this);
            ContractionManager.getInstance().stopContraction();
        });
        btnWaterBroke.setOnClickListener(view -> {
            FailedMessagesSenderService.sendFailedActions(MainActivity.this);
            ContractionManager.getInstance().waterBroke();
        });

        chrTimer = findViewById(R.id.chrTimer);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.activity_main_action_bar);
            getSupportActionBar().setElevation(0);
        }

        rvContractionsList = findViewById(R.id.rvContractionsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short list at the bottom, next to the newest entry.
        layoutManager.setStackFromEnd(true);
        rvContractionsList.setLayoutManager(layoutManager);
        rvContractionsList.setAdapter(new ContractionsAdapter(this));
        // The saved show-events choice is applied before any list data arrives.
        getAdapter().setShowEvents(getShowEventsPreference());

        frmTimer = findViewById(R.id.frmTimer);
        showWelcomeMessage();
        // Records the installation time, which isTimeMillisFromInstallationPassed later compares
        // against AD_FREE_PERIOD_MILLIS.
        Util.setInstallationTimeMillis(this);

        //noinspection StringEquality
        String rxMode = Util.getRxChannel(this);
        // Any channel value other than "0" switches the screen to remote mode: the default
        // controls go away, the sync button appears, ListenerService starts and history is loaded
        // from the server at once.
        if (!"0".equals(rxMode)) {
            Toast.makeText(this, R.string.remote_mode, Toast.LENGTH_LONG).show();
            findViewById(R.id.lytDefaultMode).setVisibility(View.GONE);
            btnSync.setVisibility(View.VISIBLE);
            btnSync.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    RemoteContractionManager.getInstance().reloadHistoryFromServer();
                }
            });
            startService(new Intent(this, ListenerService.class));
            RemoteContractionManager.getInstance().reloadHistoryFromServer();
        }

        //Import old records
        ImportHelper.importLegacyContractions(this);

        // Android 13 and later show notifications only once the user allows them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MainActivityPermissionsDispatcher.onNotificationsPermissionAllowedWithPermissionCheck(this);
        }

        // Ads load only when no-ads has not been bought and at least AD_FREE_PERIOD_MILLIS (2 hours) have passed
        // since installation.
        if (!isNoAds() && Util.isTimeMillisFromInstallationPassed(this, AD_FREE_PERIOD_MILLIS)) {
            mAdController.loadAd();
        }
        initializeBilling();
    }

    /**
     * Only logs; the activity needs nothing more once notifications are allowed.
     */
    void onNotificationsPermissionAllowed() {
        Timber.d("Notifications permission allowed");
    }

    /**
     * Only a long toast is shown; the rest of the screen still works without notifications.
     */
    void onNotificationsPermissionDenied() {
        Toast.makeText(this, R.string.notifications_denied, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to MainActivityPermissionsDispatcher, which matches the request
        // code with the notification request made in onCreate.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume read the action of the newest launch; without
        // it getIntent would still return the first intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        // Failed actions are resent on every resume as well as before each button action.
        super.onResume();
        // An action is acted on once: checkActionForRemote then clears it from the intent.
        checkActionForRemote(getIntent().getAction());
        FailedMessagesSenderService.sendFailedActions(MainActivity.this);
    }

    /**
     * Handles launch actions only in the default channel "0"; in remote mode they are ignored. The
     * action is cleared from the intent before dispatch, so a later resume does not start a second
     * contraction. Actions other than the two known strings are only logged.
     */
    private void checkActionForRemote(String action){
        //noinspection StringEquality
        String rxMode = Util.getRxChannel(this);
        if (action != null && "0".equals(rxMode)) {
            getIntent().setAction(null);
            if ("com.prisaro.counter.startContraction".equals(action)) {
                Timber.d("com.prisaro.counter.startContraction");
                ContractionManager.getInstance().startContraction();
            }
            if ("com.prisaro.counter.waterBroke".equals(action)) {
                Timber.d("com.prisaro.counter.waterBroke");
                ContractionManager.getInstance().waterBroke();
            }
            Timber.d("action is " + action);
        } else {
            Timber.d("action is null");
        }
    }

    private ContractionsAdapter getAdapter() {
        return (ContractionsAdapter) rvContractionsList.getAdapter();
    }

    private boolean isNoAds() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the int flag: 1 means no ads, and 0 or a missing key gives false.
        return preferences.getInt(PREF_NOADS, 0) == 1;
    }

    private void setNoAds(boolean noAds) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(PREF_NOADS, noAds ? 1 : 0);
        // commit writes to disk synchronously, unlike apply used by the other preference writes
        // here.
        editor.commit();
    }

    /**
     * Shows the welcome dialog once per installation. The flag is saved before the dialog appears,
     * so closing the app with the dialog open does not bring it back.
     */
    private void showWelcomeMessage() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String welcome = "welcomeMessageShowed";
        if (!preferences.getBoolean(welcome, false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(welcome, true);
            editor.apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled from outside, so the user must pick OK, which just
            // closes it, or Help, which closes it and opens HelpActivity.
            builder.setMessage(R.string.welcome_message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.action_help, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                            startActivity(intent);
                        }
                    }).show();
        }
    }

    private void setKeepScreenLongerTimeoutOn() {
        content.setKeepScreenOn(true);
        // This handler is made with the activity on the main thread, so the callback runs there.
        // A new start drops the callback of the one before, which would end its 3 minutes early.
        mKeepScreenHandler.removeCallbacksAndMessages(null);
        // 3 * 60 * 1000 = 180,000 ms after the last contraction start, the screen may turn off
        // again even if the contraction is still running.
        mKeepScreenHandler.postDelayed(new Runnable() {
            public void run() {
                content.setKeepScreenOn(false);
            }
        }, 3 * 60 * 1000);
    }

    private void setKeepScreenLongerTimeoutOff() {
        // Clears the flag at once but leaves any pending timeout, which then only clears the flag
        // a second time.
        content.setKeepScreenOn(false);
    }

    private void startTimer(Contraction contraction) {
        frmTimer.setVisibility(View.VISIBLE);
        long startTime = contraction.startTime;
        // A start time in the future would make the elapsed time negative, so it is clamped to now
        // and the timer starts at 00:00.
        if (startTime > System.currentTimeMillis()) startTime = System.currentTimeMillis();  //in future
        // Chronometer counts from elapsedRealtime, while contractions store wall-clock time, so
        // the elapsed wall time is subtracted from the current elapsedRealtime. Example: a start
        // 90,000 ms ago gives base = elapsedRealtime - 90,000, and the timer shows 01:30.
        chrTimer.setBase(SystemClock.elapsedRealtime() - (System.currentTimeMillis() - startTime));
        chrTimer.start();
    }

    private void stopTimer() {
        frmTimer.setVisibility(View.GONE);
        chrTimer.stop();
        // stop leaves the last value on screen, so the text is reset to 00:00 for the next
        // contraction.
        chrTimer.setText("00:00");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_activity_main, menu);

        // Kept so the event handlers can disable this item during a running contraction or a
        // fetch.
        mActionBarMoreMenu = menu.findItem(R.id.action_more);

        // The menu item means hide events, so it is checked when the adapter is not showing them.
        menu.findItem(R.id.action_disable_events).setChecked(!getAdapter().isShowEvents());
        // After no-ads is bought, the purchase item is disabled so it cannot be bought twice.
        menu.findItem(R.id.action_noads).setEnabled(!isNoAds());

        //noinspection StringEquality
        String rxMode = Util.getRxChannel(this);
        // In remote mode the items that change the local list are hidden.
        if (!"0".equals(rxMode)) {
            menu.findItem(R.id.action_remove_last).setVisible(false);
            menu.findItem(R.id.action_disable_events).setVisible(false);
            menu.findItem(R.id.action_clear).setVisible(false);
            }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.action_chart:
                startActivity(new Intent(this, ChartActivity.class));
                break;

            // Removal runs only after the user confirms; the list updates through
            // UIEventRemoveAllContractions, not here.
            case R.id.action_clear:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirm_clear)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ContractionManager.getInstance().removeAll();
                            }

                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;

            case R.id.action_remove_last:
                AlertDialog.Builder builderRemoveLast = new AlertDialog.Builder(this);
                builderRemoveLast.setMessage(R.string.confirm_remove_last)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, which) -> ContractionManager.getInstance().removeLast())
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;

            case R.id.action_mess:
                startActivity(new Intent(this, MessagingActivity.class));
                break;

            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;

            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case R.id.action_articles:
                startActivity(new Intent(this, WebViewActivity.class));
                break;

            case R.id.action_exit:
                // finish closes the screen, and System.exit(0) then ends the whole process, so no
                // other activity or service in it keeps running.
                finish();
                System.exit(0);
                break;

            case R.id.action_other_apps:
                CrossAds.startCrossAdsActivity(this);
                break;

            case R.id.action_disable_events:
                // The check state is flipped first, and the new state means events are hidden, so
                // show-events becomes its inverse.
                item.setChecked(!item.isChecked());
                setShowEvents(!item.isChecked());
                break;

            case R.id.action_noads:
                startPurchase();
                break;

            default:
                // Unhandled items go to the base class; every handled item returns true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private boolean getShowEventsPreference() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Events are shown by default when the preference has never been set.
        return preferences.getBoolean(PREF_SHOW_EVENTS, true);
    }

    private static final String PREF_SHOW_EVENTS = "showEvents";

    /**
     * The adapter is updated and redrawn at once, the toast explains the change only when events
     * are being hidden, and the choice is saved for the next start.
     */
    private void setShowEvents(boolean value) {
        getAdapter().setShowEvents(value);
        getAdapter().notifyDataSetChanged();
        if (!value)
            Toast.makeText(this, R.string.action_disable_events_notice, Toast.LENGTH_LONG).show();
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(PREF_SHOW_EVENTS, value);
        editor.apply();
    }

    /**
     * Product id of the one-time no-ads purchase, used both to query its details and to find it
     * among owned purchases.
     */
    private static final String SKU_NOADS = "noads";

    /**
     * Receives the result of a purchase flow started by startPurchase. Only OK with a non-null
     * list reaches handlePurchases; a cancel, any error, or OK with a null list shows the same
     * failure toast.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(MainActivity.this, R.string.action_noads_fail, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(MainActivity.this, R.string.action_noads_fail, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The result is true when any SKU of any purchase equals "noads"; an empty list gives false,
     * which clears a stored no-ads flag. Nothing happens when the result equals the stored flag.
     */
    private void handlePurchases(List<Purchase> purchases) {
        Timber.d("purchases: " + purchases);
        boolean noAds = false;
        for (Purchase purchase: purchases) {
            List<String> skusList = purchase.getSkus();
            Timber.d("purchase.getSkus() " + purchase.getSkus());
            for (String sku : skusList) {
                if (sku.equals(SKU_NOADS)) {
                    noAds = true;
                    break;
                }
            }
        }
        if (noAds != isNoAds()) {
            setNoAds(noAds);
            if (isNoAds()) {
                // Newly bought: the banner is hidden and cross-promotion ads are turned off for
                // good.
                mAdController.hideAd();
                CrossAds.setNeverShowAgain(this, true);
            } else if (!isNoAds() && Util.isTimeMillisFromInstallationPassed(getApplicationContext(), AD_FREE_PERIOD_MILLIS)) {
                // Newly cleared: cross-promotion and banner ads come back only after the ad-free
                // period; within it the flag is cleared and nothing loads yet.
                CrossAds.setNeverShowAgain(this, false);
                mAdController.loadAd();
            }
        }
    }

    /**
     * Created in initializeBilling from onCreate; startPurchase uses it, so it must be called
     * after onCreate has run.
     */
    private BillingClient billingClient;
    public void initializeBilling() {
        // The client reports purchase-flow results to purchasesUpdatedListener; pending purchases
        // must be enabled before build.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Timber.d("billingResult.getResponseCode() %d", billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Once connected, the owned in-app purchases are queried and passed to
                    // handlePurchases, so the stored no-ads flag follows what billing reports each
                    // time the activity is created. The result code of this query is not checked.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult1, list) -> {
                            handlePurchases(list);
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Looks up the "noads" product details and starts the billing flow for the first match; the
     * outcome arrives later in purchasesUpdatedListener. A null details list means no flow starts.
     */
    public void startPurchase() {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(SKU_NOADS);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Timber.d(" skuDetails.getSku() = " + skuDetails.getSku());

                        if (SKU_NOADS.equals(skuDetails.getSku())) {
                            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            BillingResult launchResult = billingClient.launchBillingFlow(MainActivity.this, purchaseParams);
                            Timber.d(" billingClient responseCode=" + launchResult.getResponseCode());
                            // Stops after launching one flow, so a repeated entry cannot open a
                            // second purchase screen.
                            break;
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while setting up the query land here; ones thrown inside the
            // async callback are not caught by this block.
            Toast.makeText(MainActivity.this, R.string.action_noads_fail, Toast.LENGTH_LONG).show();
            Timber.e(e);
        }
    }
}
