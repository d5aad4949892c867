/*
 * Runs the radio player screen. In onStart it binds to PlayStreamingService, and play and pause
 * taps go to the service's start and stop. Player events come back through the
 * PlayerServiceCallbacks methods, which the service posts onto the main thread. Those events swap
 * the play and pause buttons, change the status text and the equalizer animation, and update the
 * text of an ongoing notification. The static flags bound and pStarted decide which commands are
 * allowed, and an exit chosen while playing waits until playerStopped or playerException arrives.
 */
package com.fenredex.tiempofueraxela;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenredex.tiempofueraxela.fragment.AnnounceDialogFragment;
import com.fenredex.tiempofueraxela.fragment.CloseDialogFragment;
import com.fenredex.tiempofueraxela.io.LocalConstants;
import com.fenredex.tiempofueraxela.io.PlayerServiceCallbacks;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.squareup.picasso.Picasso;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class MainActivity extends AppCompatActivity implements PlayerServiceCallbacks, View.OnClickListener {

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onDestroy;
     * startPlayer and pausePlayer do nothing while it is false, so taps made before the bind
     * completes are ignored.
     */
    private static boolean bound = false;
    private PlayStreamingService boundPlayStreamingService;
    /**
     * Set only by playerStarted and cleared by playerStopped or playerException; startPlayer
     * requires it false, pausePlayer requires it true, and the exit menu item uses it to choose
     * between a deferred and an immediate finish.
     */
    private static boolean pStarted = false;
    /**
     * One id shared by showNotification, sendNotification and exitNotification, so each update
     * replaces the same notification.
     */
    private static final int NOTIFY_ME_ID = 1;
    /**
     * Builder and manager stay null until showNotification; while null, sendNotification does
     * nothing, and exitNotification sets them back to null after cancelling.
     */
    NotificationCompat.Builder NotiBld;
    NotificationManager NotiMng = null;

    /**
     * Corner radius and margin passed to RoundedCornersTransformation for the logo image.
     */
    private static final int RADIUS = 25;
    private static final int MARGIN = 0;
    private static boolean lShow = false;
    /**
     * Set by the exit menu while playing. playerStopped or playerException clears it and finishes,
     * so the screen closes only after the stream has actually stopped.
     */
    private static boolean finishAfterStopService = false;

    LinearLayout layoutContactOptions;
    ImageView imgPlayer;
    TextView txtMetaTitle, txtMetaGenre, txtPlayerStatus;
    Toolbar toolbar;
    ProgressBar progressBar;
    Button bntPlay, bntPause, btnContact, btnAnnounce, btnGeo, btnPhone, btnWhatsApp, btnMessenger;
    Button btnWww, btnMediosGt, btnFacebook, btnTwitter;
    EqualizerView equalizer;

    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread and
     * may touch views.
     */
    private Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initializes the ads SDK before the banner at the end of onCreate requests an ad.
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        // Shows the close dialog when there is no connected network; onCreate still goes on to
        // wire the screen behind the dialog.
        if (!checkInternet()) {
            DialogFragment dialog = new CloseDialogFragment();
            dialog.show(getSupportFragmentManager(), "CloseDialogFragment");
        }

        imgPlayer = findViewById(R.id.img_player);
        txtMetaTitle = findViewById(R.id.txt_player_meta_title);
        txtMetaGenre = findViewById(R.id.txt_player_meta_genre);
        txtPlayerStatus = findViewById(R.id.txt_player_status);

        bntPlay = findViewById(R.id.bnt_play_main);
        bntPause = findViewById(R.id.bnt_pause_main);
        btnAnnounce = findViewById(R.id.btn_announce);
        btnContact = findViewById(R.id.btn_contact);
        btnMediosGt = findViewById(R.id.btn_mediosgt);
        btnGeo = findViewById(R.id.btn_geo);
        equalizer = findViewById(R.id.equalizer_view);

        bntPlay.setOnClickListener(this);
        // Play starts visible and pause hidden; playerPCMFeedBuffer and the stop and exception
        // callbacks swap them later.
        bntPlay.setVisibility(View.VISIBLE);
        bntPause.setOnClickListener(this);
        bntPause.setVisibility(View.INVISIBLE);
        btnMediosGt.setOnClickListener(this);
        btnAnnounce.setOnClickListener(this);
        btnGeo.setOnClickListener(this);
        progressBar.setOnClickListener(this);


        uiHandler = new Handler();

        // URL.setURLStreamHandlerFactory can be set only once per JVM and throws an Error on a
        // second call, hence the catch of Throwable. Returning null for other protocols keeps the
        // default handlers. PlayStreamingService tries the same registration, and whichever runs
        // first stays in effect.
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    Log.d(LocalConstants.LOG, "Asking for stream handler for protocol: '" + protocol + "'");
                    if ("icy".equals(protocol))
                        return new IcyURLStreamHandler();
                    return null;
                }
            });
        } catch (Throwable t) {
            Log.w(LocalConstants.LOG, "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }

        // Picasso loads the bundled logo, rounds its corners and scales it to fit the ImageView.
        Picasso.with(this).load(R.drawable.logoradio) // initiate load
                .transform(new RoundedCornersTransformation(RADIUS, MARGIN))
                .placeholder(R.drawable.logoradio) // image placeholder
                .fit()
                .into(imgPlayer);

        btnAnnounce.setBackgroundResource(R.drawable.announce_white2);

        // Contact opens a popup anchored under the button instead of going through onClick.
        btnContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayPopUpWindow(v);
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Log.d(LocalConstants.LOG, "MainActivity.onCreate'" );

    }

    /**
     * Returns true only when an active network exists and reports itself both connected and
     * available; when getActiveNetworkInfo returns null, the result is false.
     */
    public boolean checkInternet() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() &&
                networkInfo.isAvailable())
            return true;
        return false;
    }

    /**
     * Inflates the contact layout into a new PopupWindow on every call. It reassigns btnPhone,
     * btnWhatsApp and btnMessenger to the new views and routes their clicks to onClick. Being both
     * outside-touchable and focusable lets a tap outside the popup dismiss it.
     */
    private void displayPopUpWindow(View anchorView) {
        PopupWindow popup = new PopupWindow(MainActivity.this);
        View layoutPopUpWindow = getLayoutInflater().inflate(R.layout.popup_contact, null);

        btnPhone = layoutPopUpWindow.findViewById(R.id.btn_phone);
        btnWhatsApp = layoutPopUpWindow.findViewById(R.id.btn_whatsapp);
        btnMessenger = layoutPopUpWindow.findViewById(R.id.btn_messenger);

        btnPhone.setOnClickListener(this);
        btnWhatsApp.setOnClickListener(this);
        btnMessenger.setOnClickListener(this);

        popup.setContentView(layoutPopUpWindow);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.showAsDropDown(anchorView);

    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, PlayStreamingService.class);

        // BIND_AUTO_CREATE creates the service if needed; the service reference arrives later in
        // serviceConnection, so bound stays false until then.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The cast to LocalBinder holds because the service runs in this process. Registering this
     * activity as the callbacks is what lets the service report player events back.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlayStreamingService.LocalBinder binder = (PlayStreamingService.LocalBinder) service;
            boundPlayStreamingService = binder.getService();
            bound = true;
            boundPlayStreamingService.setCallbacks(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is kept, but with bound false, further play and pause calls
            // are ignored.
            bound = false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.action_share:

                // Shares the store link as plain text through ACTION_SEND.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, LocalConstants.URL_PLAY_STORE);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                break;

            case R.id.action_exit:

                // While playing, finishing waits: stop is requested, and then playerStopped or
                // playerException clears the flag, cancels the notification and finishes.
                // Otherwise the notification is cancelled and the activity finishes at once.
                if (pStarted) {
                    finishAfterStopService = true;
                    boundPlayStreamingService.stop();
                } else {
                    exitNotification();
                    finish();
                }

                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the notification. Callbacks are cleared before unbinding so the service no
        // longer holds this activity.
        exitNotification();

        if (bound) {
            boundPlayStreamingService.setCallbacks(null); // unregister
            unbindService(serviceConnection);
            bound = false;
        }

    }

    /**
     * Left empty so the back key does not close the screen; leaving goes through the exit menu
     * item.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void playerStarted() {
        // Shows the loading status and marks playback as started, which allows pause and makes an
        // exit wait for the stop.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                txtPlayerStatus.setText(R.string.text_charging);
                sendNotification("Reproduciendo");
                pStarted = true;


            }
        });
    }

    /**
     * The service forwards this only when isPlaying is true, and the buffer sizes go unused here.
     * Each call puts the UI into the playing state: it hides the spinner, swaps in the pause
     * button and animates the equalizer.
     */
    @Override
    public void playerPCMFeedBuffer(final boolean isPlaying, final int bufferedMs, final int capacityMs) {

        uiHandler.post(new Runnable() { // This thread runs in the UI

            @Override
            public void run() {

                if (isPlaying)
                    txtPlayerStatus.setText(R.string.text_playing);
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                bntPlay.setEnabled(false);
                bntPlay.setVisibility(View.INVISIBLE);
                bntPause.setEnabled(true);
                bntPause.setVisibility(View.VISIBLE);
                equalizer.animateBars();
            }

        });

    }

    @Override
    public void playerStopped() {

        // Restores the idle UI and sets the notification text. If an exit was requested while
        // playing, it completes that exit now.
        uiHandler.post(new Runnable() { // This thread runs in the UI

            @Override
            public void run() {
                bntPlay.setEnabled(true);
                bntPlay.setVisibility(View.VISIBLE);
                bntPause.setEnabled(false);
                bntPause.setVisibility(View.INVISIBLE);
                txtPlayerStatus.setText(R.string.text_paused);
                equalizer.stopBars();
                sendNotification("Pausado");

                pStarted = false;

                if (finishAfterStopService) {
                    finishAfterStopService = false;
                    exitNotification();
                    finish();
                }

            }
        });

    }

    /**
     * The same reset as playerStopped plus a toast, and it also completes a pending exit. The
     * service already delivers this through a Handler created in its onCreate.
     */
    @Override
    public void playerException() {
        // The spinner is hidden here as well, because an exception can arrive before any
        // feed-buffer callback has hidden it.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        bntPlay.setEnabled(true);
        bntPlay.setVisibility(View.VISIBLE);
        bntPause.setEnabled(false);
        bntPause.setVisibility(View.INVISIBLE);

        txtPlayerStatus.setText(R.string.text_paused);

        pStarted = false;
        equalizer.stopBars();
        sendNotification("Pausado");
        Toast.makeText(this, R.string.text_exception_radio, Toast.LENGTH_LONG).show();

        if (finishAfterStopService) {
            finishAfterStopService = false;
            exitNotification();
            finish();
        }

    }

    @Override
    public void playerMetadata(final String key, final String value) {
        // Only four keys pass. icy-genre fills the genre line, while StreamTitle, icy-name and
        // icy-description all write to the title line, so the last one to arrive is shown; for
        // example, icy-name followed by StreamTitle leaves the StreamTitle value on screen.
        if ("StreamTitle".equals(key) || "icy-name".equals(key) || "icy-description".equals(key) || "icy-genre".equals(key)) {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    if ("icy-genre".equals(key)) txtMetaGenre.setText(value);
                    else txtMetaTitle.setText(value);
                }
            });

        }
    }

    /**
     * Returns the trimmed text before the first '-', or before the first ':' when '-' is missing
     * or at index 0. Example: "Artist - Song" gives pos 7, substring "Artist ", trimmed to
     * "Artist". Text with neither separator comes back whole, trimmed.
     */
    private String getArtistFromAAC(String streamTitle) {
        int pos = streamTitle.indexOf("-");
        if (pos <= 0)
            pos = streamTitle.indexOf(":");
        if (pos > 0) streamTitle = streamTitle.substring(0, pos);
        return streamTitle.trim();
    }

    /**
     * Starts after the first '-' (or ':'), then cuts at the first '(' and again at the first '[';
     * the '[' cut, when present, replaces the '(' cut. Example: "Artist - Song (Live)" gives start
     * 8 and end 14, so " Song " trims to "Song".
     */
    private String getTrackFromAAC(String streamTitle) {
        int start = streamTitle.indexOf("-") + 1;
        Log.d("TAG", streamTitle);
        if (start <= 0) start = streamTitle.indexOf(":") + 1;
        String track = streamTitle;
        if (start > 0) track = streamTitle.substring(start);
        int end = streamTitle.indexOf("(");
        if (end > 0) track = streamTitle.substring(start, end);
        end = streamTitle.indexOf("[");
        if (end > 0) track = streamTitle.substring(start, end);
        return track.trim();
    }

    /**
     * Shows the spinner in place of play, clears old metadata and starts the stream; the system
     * property stream.url overrides LocalConstants.URL_STREAMING when set. The notification is
     * created here so later status updates can reach it.
     */
    public void startPlayer() {

        if (bound && !pStarted) {

            bntPlay.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            txtMetaGenre.setText("");
            txtMetaTitle.setText("");

            boundPlayStreamingService.start(System.getProperty("stream.url", LocalConstants.URL_STREAMING));

            showNotification();

        }
    }

    /**
     * Clears metadata and asks the service to stop; the button swap waits for playerStopped.
     */
    public void pausePlayer() {

        if (bound && pStarted) {
            txtMetaTitle.setText("");
            txtMetaGenre.setText("");
            boundPlayStreamingService.stop();
        }

    }

    @Override
    public void onClick(View v) {

        // Any exception from a click, such as an ActivityNotFoundException from a view intent, is
        // logged instead of crashing the activity.
        try {

            switch (v.getId()) {

                case R.id.btn_mediosgt:
                    // Tries the store app scheme first and falls back to the web store page when
                    // no app handles it.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + LocalConstants.MEDIOSGT_PACKAGE_NAME)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + LocalConstants.MEDIOSGT_PACKAGE_NAME)));
                    }
                    break;

                case R.id.btn_geo:

                    // Opens a map view at fixed coordinates, with navigation requested.
                    Intent intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=loc:" + "14.0000000" + "," + "-91.000000" + "&navigate=yes"));
                    startActivity(intentMap);

                    break;

                case R.id.btn_announce:

                    DialogFragment dialog = new AnnounceDialogFragment();
                    Bundle args = new Bundle();

                    // The dialog reads "type" and "data" from its arguments.
                    args.putInt("type", LocalConstants.ANNOUNCE_TYPE);
                    args.putString("data", LocalConstants.ANNOUNCE_DATA);

                    dialog.setArguments(args);
                    dialog.show(getSupportFragmentManager(), "AnnounceDialogFragment");

                    break;

                case R.id.bnt_play_main:
                    startPlayer();
                    break;

                case R.id.bnt_pause_main:
                    pausePlayer();
                    break;

                case R.id.btn_phone:

                    String phoneNumber = LocalConstants.PHONE_NUMBER_ANNOUNCE;

                    // An empty number shows a toast instead of opening the dialer. ACTION_DIAL
                    // only pre-fills the number, so no call permission is needed.
                    if (phoneNumber.length() > 0) {

                        Intent intentP = new Intent(Intent.ACTION_DIAL);
                        intentP.setData(Uri.parse("tel:" + phoneNumber));
                        startActivity(intentP);

                    } else {

                        Toast.makeText(this, "No existe numero para llamar a cabina", Toast.LENGTH_SHORT).show();

                    }

                    break;

                case R.id.btn_whatsapp:

                    Intent intentWhatsApp = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+50255550101"));
                    startActivity(intentWhatsApp);

                    break;

                case R.id.btn_messenger:

                    Intent intentMessenger = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.me/radioexample"));
                    startActivity(intentMessenger);

                    break;

            }

        } catch (Exception e) {
            Log.e(LocalConstants.LOG, "exec", e);
        }
    }

    /**
     * Builds an ongoing notification whose tap reopens this activity. The builder and manager are
     * kept in fields so sendNotification can rebuild it with new text. Each call replaces the
     * builder and reposts under the same id.
     */
    public void showNotification() {

        NotiBld = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(LocalConstants.RADIO_TITLE)
                .setContentText("")
                .setOngoing(true);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("Notification");
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotiBld.setContentIntent(pIntent);
        NotiMng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotiMng.notify(NOTIFY_ME_ID, NotiBld.build());

    }

    /**
     * A null manager means nothing is shown or it was already cleared, so repeated calls from the
     * exit paths and onDestroy do nothing.
     */
    public void exitNotification() {
        if (NotiMng != null) {
            NotiMng.cancel(NOTIFY_ME_ID);
            NotiBld = null;
            NotiMng = null;
        }
    }

    /**
     * Rebuilds and reposts under the same id so the text changes in place; it does nothing before
     * showNotification or after exitNotification.
     */
    public void sendNotification(String msg) {
        if (NotiBld != null && NotiMng != null) {
            NotiBld.setContentText(msg).setWhen(0);
            NotiMng.notify(NOTIFY_ME_ID, NotiBld.build());
        }
    }
}
