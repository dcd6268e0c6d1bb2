/*
 * Lets the user either send on a channel or receive on one, keeping the choice in settings read
 * and written through Util, where the string "0" means no channel. onCreate reads both stored
 * channels and sets labels and button states so the two modes exclude each other: a send channel
 * disables the receive button, and a receive channel disables the send and share buttons. The
 * click handlers change that state. Getting or clearing a send channel goes through an
 * AsyncHttpPost whose listener updates the views and settings, while a receive channel is typed in
 * by the user. ListenerService is started or stopped to follow the receive choice, and
 * formatChannelId turns any stored id into display text.
 */
package com.prisaro.counter.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.prisaro.counter.R;
import com.prisaro.counter.api.Const;
import com.prisaro.counter.service.ListenerService;
import com.prisaro.counter.util.AssetImageGetter;
import com.prisaro.counter.util.AsyncHttpPost;
import com.prisaro.counter.util.Util;

import timber.log.Timber;

public class MessagingActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate, so the dialog and request callbacks below can reach
     * settings and services without qualifying this.
     */
    Context context;

    TextView txtLog;
    TextView txtTxChannel;
    TextView txtRxChannel;
    TextView txtDesc;

    Button btnTxCode;
    Button btnRxCode;
    ImageButton btnShareCode;
    ImageButton btnWiFiSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messaging);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.activity_action_bar);
            actionBar.setElevation(0);
            // The custom view was set just above, so getCustomView returns the inflated action bar
            // layout that holds the title and the back arrow.
            TextView title = getSupportActionBar().getCustomView().findViewById(R.id.title);
            title.setText(R.string.action_mess);
            ImageView back = getSupportActionBar().getCustomView().findViewById(R.id.back);
            // The back arrow in the custom bar does the same as the system Back key.
            back.setOnClickListener(v -> onBackPressed());
        }

        context = this;

        txtLog = findViewById(R.id.txtLog);
        txtTxChannel = findViewById(R.id.txtTxChannel);
        txtRxChannel = findViewById(R.id.txtRxChannel);
        btnTxCode = findViewById(R.id.btnTxCode);
        btnRxCode = findViewById(R.id.btnRxCode);
        btnShareCode = findViewById(R.id.btnShareCode);
        btnWiFiSettings = findViewById(R.id.btnWiFiSettings);

        txtDesc = findViewById(R.id.txtDesc);

        // Lets img tags in the HTML description resource be loaded through AssetImageGetter when
        // the string is converted to styled text.
        AssetImageGetter imgGetter = new AssetImageGetter(context);

        Spanned goodDesc =
                Html.fromHtml(getResources().getString(R.string.contraction_translation_desc), imgGetter, null);

        txtDesc.setText(goodDesc);

        // A send channel is active when the stored value is anything other than "0". The receive
        // button is then disabled, because the two modes are kept apart.
        String txCode = Util.getTxChannel(context);
        if (!txCode.equals("0")) {
            this.txtTxChannel.setText(this.formatChannelId(txCode));
            btnTxCode.setText(R.string.disable_tx);
            this.btnRxCode.setEnabled(false);
        } else {
            this.txtTxChannel.setText(R.string.channel_none);
            btnTxCode.setText(R.string.enable_tx);
            this.btnRxCode.setEnabled(true);
        }

        String rxCode = Util.getRxChannel(context);

        // An active receive channel turns off both sending and sharing. If both values were
        // stored, the two checks together leave both the send and receive buttons disabled.
        if (!rxCode.equals("0")) {
            this.txtRxChannel.setText(this.formatChannelId(rxCode));
            btnRxCode.setText(R.string.disable_rx);
            this.btnTxCode.setEnabled(false);
            btnShareCode.setEnabled(false);
        } else {
            this.txtRxChannel.setText(R.string.channel_none);
            btnRxCode.setText(R.string.enable_rx);
            this.btnTxCode.setEnabled(true);
            btnShareCode.setEnabled(true);
        }

        // Runs last so it overrides the enable choices above. With a lapsed trial and no full
        // version, all four action buttons are disabled whatever channel is stored, and a toast
        // explains why.
        if (!Util.isFullVersion(context) && Util.isTrialExpired(context)) {

            Timber.d("Util.isFullVersion(context) " + Util.isFullVersion(context));

            btnTxCode.setEnabled(false);
            btnRxCode.setEnabled(false);
            btnShareCode.setEnabled(false);
            btnWiFiSettings.setEnabled(false);

            Toast.makeText(context, getResources().getString(R.string.trial_expired_noty), Toast.LENGTH_LONG).show();
        }
    }

    public void restartListenerService() {
        // Start the listener service so it picks up the current receive channel
        Intent serviceIntent = new Intent(this, ListenerService.class);
        // Calling startService on a service that is already running creates no second instance; it
        // only delivers another start request.
        startService(serviceIntent);
    }

    /**
     * Toggles sending. With no send channel it asks the server for a new one; otherwise it asks
     * the server to clear that channel's history and then drops it locally. Each path asks for
     * confirmation first and changes settings only inside the request listener, after a reply
     * arrives.
     */
    public void onBntTxCodeClick(View view) {
        final String txChannelId = Util.getTxChannel(this.context);

        if (txChannelId.equals("0")) {

            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_enable_tx)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    AsyncHttpPost reqNewChannelId = new AsyncHttpPost();
                                    reqNewChannelId.setListener( strChannelId -> {
                                                Timber.d("AsyncHttpPost onResult:" + strChannelId);

                                                // Only a reply that parses to a number above zero
                                                // counts as a channel. Any other reply leaves the
                                                // settings untouched and shows error_tx_code.
                                                Integer ch = Util.tryParseInt(strChannelId);

                                                if (ch > 0) {
                                                    txtTxChannel.setText(formatChannelId(strChannelId));
                                                    btnTxCode.setText(R.string.disable_tx);

                                                    // Save new Tx Channel Id to settings
                                                    Util.setTxChannel(context, strChannelId);
                                                    // Disallow set RX code
                                                    btnRxCode.setEnabled(false);
                                                    // Taking a send channel also clears any receive
                                                    // channel and stops the listener, so after this path
                                                    // the device holds only the send role.
                                                    Util.setRxChannel(context, "0");
                                                    // Stop listen service
                                                    Intent serviceIntent = new Intent(context, ListenerService.class);
                                                        context.stopService(serviceIntent);

                                                } else {
                                                    txtTxChannel.setText(R.string.error_tx_code);
                                                }
                                            });
                                    reqNewChannelId.execute(Util.URL_CHANNEL, "getChannel");

                                }
                            })
                    .setNegativeButton(R.string.cancel, null)
                    .show();

        } else {
           new AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_disable_tx)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    AsyncHttpPost clearChannelHistory = new AsyncHttpPost();
                                    clearChannelHistory.setListener( reply -> {
                                                Timber.d("AsyncHttpPost onResult:" + reply);

                                                // Compare reply with "ACK" string
                                                if (!reply.equals(Const.ACK)) {
                                                    // On any reply other than ACK, the stored send
                                                    // channel stays as it was and the button still
                                                    // offers to disable, so the user can try again.
                                                    txtTxChannel.setText(R.string.error_disabling_code);
                                                } else {
                                                    Util.setTxChannel(context, "0");
                                                    txtTxChannel.setText(R.string.channel_none);
                                                    btnTxCode.setText(R.string.enable_tx);
                                                    btnRxCode.setEnabled(true);
                                                }
                                            }
                                    );
                                    // The clear request is addressed by appending the current
                                    // channel id and a trailing slash to URL_POST; for example, id
                                    // 1234 gives URL_POST followed by "1234/".
                                    clearChannelHistory.execute(Util.URL_POST + txChannelId +"/", "clearHistory");

                                }
                            })
                    .setNegativeButton(R.string.cancel, null)
                    .show();

        }
    }

    /**
     * Toggles receiving. With no receive channel it asks for a code in a dialog; otherwise it
     * confirms and clears the stored code. Both paths end by opening MainActivity so that it is
     * shown again with the new settings.
     */
    public void onBntRxCodeClick(View view) {
        String rxChannelId = Util.getRxChannel(this.context);

        if (rxChannelId.equals("0")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.enter_rx);

            // Set up the input
            final EditText input = new EditText(this);
            // Specify the type of input expected
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                String strRxCode = input.getText().toString();

                // The keyboard allows signs and decimals, but a value is kept only if tryParseInt
                // makes it a number above zero. Anything else shows error_rx_code and changes no
                // setting.
                Integer code = Util.tryParseInt(strRxCode);
                Timber.d(code.toString());

                if (code > 0) {

                    // The text as typed, not the parsed number, is what gets shown and stored.
                    txtRxChannel.setText(formatChannelId(strRxCode));
                    btnRxCode.setText(R.string.disable_rx);

                    // Save new Rx Channel Id to settings
                    Util.setRxChannel(context, strRxCode);
                    // Disallow set TX code
                    Util.setTxChannel(context, "0");
                    btnTxCode.setEnabled(false);
                    btnShareCode.setEnabled(false);

                    // Restart listening service
                    this.restartListenerService();

                    // Restart form to change settings
                    Intent intent = new Intent(MessagingActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    txtRxChannel.setText(R.string.error_rx_code);
                }
            });

            builder.setNegativeButton(R.string.cancel, null);

            builder.show();

        } else {

            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_disable_rx)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Enable to set send code
                                    Util.setRxChannel(context, "0");
                                    txtRxChannel.setText(R.string.channel_none);
                                    btnRxCode.setText(R.string.enable_rx);
                                    btnTxCode.setEnabled(true);
                                    btnShareCode.setEnabled(true);
                                    // Stop listen service
                                    Intent serviceIntent = new Intent(context, ListenerService.class);
                                    context.stopService(serviceIntent);
                                    // Restart form to change settings
                                    Intent intent = new Intent(MessagingActivity.this, MainActivity.class);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.cancel, null)
                    .show();

        }
    }

    public void onBtnShareCodeClick(View view) {

        // Create the text message with a string
        String txChannelId = Util.getTxChannel(this.context);
        // With no send channel stored, formatChannelId yields the channel_none text, so the message carries no
        // number. This button is enabled whenever receiving is off, not only when a send channel
        // exists.
        String msg = getResources().getString(R.string.share_rx_message, formatChannelId(txChannelId));
        String subj = getResources().getString(R.string.share_rx_message_subject);

        // Wrapped in a chooser so the user picks the app that sends it; the subject is used by
        // apps that have a subject field.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share_rx_title));
        startActivity(shareIntent);
    }

    public void onBtnWiFiSettings(View view) {
        // Opens the system Wi-Fi IP settings screen; no result is read back.
        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);

        startActivity(wifiIntent);
    }

    /**
     * Turns a stored id into display text. A number above zero is grouped in thousands for the
     * default locale, and any period separator is turned into a space: 1234567 shows as 1,234,567
     * where commas are used and as 1 234 567 where periods are. Any value not above zero,
     * including the "0" sentinel, gives the channel_none text.
     */
    private String formatChannelId(String id) {
        Integer idAsInt = Util.tryParseInt(id);
        Timber.d(idAsInt.toString());
        if (idAsInt > 0) {
            return String.format("%,d", idAsInt).replace(".", " ");
        } else {
            return getResources().getString(R.string.channel_none);
        }
    }

}
