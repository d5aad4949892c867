/*
 * Drives MainActivity under Robolectric against a RadioServer on loopback that loops the bundled
 * radio.mp3 with ICY headers and StreamTitle blocks, then checks the screen, the notification, the
 * dialogs and the intents the app starts. The server is started once for the class, and setUp
 * points the stream.url property at its port before every test. launch hands
 * PlayStreamingService's binder to the application so that MainActivity's bindService reaches a
 * real service. Playback moves forward on other threads, so tests that wait for it go through
 * waitFor, which runs main-looper tasks until a condition holds. Tests that need no stream just
 * idle the looper once.
 */
package com.fenredex.tiempofueraxela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import radio.RadioServer;

/**
 * The app's jobs, through MainActivity as Android starts it, against the radio stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static RadioServer radio;
    private Application app;
    private MainActivity activity;

    @BeforeClass
    public static void startRadio() throws IOException {
        // Port 0 lets the system pick a free port, which getPort then reports. The last two
        // strings are the titles the server alternates between, one per metadata block: "Gol de
        // Xela" first, then "Resumen".
        radio = new RadioServer(0, MainActivityTest.class.getResourceAsStream("/radio.mp3").readAllBytes(),
                "Tiempo Fuera", "Deportes", "Radio de prueba", "Gol de Xela", "Resumen");
    }

    @AfterClass
    public static void stopRadio() throws IOException {
        radio.close();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before every test because unreachableStreamResetsTheButtonsWithAnError overwrites it
        // with a dead port, and this restores the server's address.
        System.setProperty("stream.url", "http://127.0.0.1:" + radio.getPort());
    }

    /** MainActivity keeps its player state in static fields: each test leaves the player stopped. */
    @After
    public void stopPlayer() throws InterruptedException {
        // JUnit makes a new instance for each test, so activity is still null only if the test
        // failed before launch.
        if (activity != null) pause(activity);
    }

    /** Starts MainActivity as Android does, with PlayStreamingService's own binder for bindService. */
    static MainActivity launch(Application app) {
        // setupService creates the service and runs its onCreate. The binder from onBind(null) is
        // registered so that bindService on the matching component name delivers it.
        PlayStreamingService service = Robolectric.setupService(PlayStreamingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayStreamingService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work that was posted during startup, such as the service connection, so the
        // returned activity is already bound.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper one task at a time until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline is ten seconds from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Time is checked only while the condition is false, so a condition that already holds
            // returns at once, even after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // An idle looper means the awaited change must come from another thread. A short sleep
            // gives that thread time to post. Otherwise one task runs, so the condition is checked
            // again after each task.
            if (looper.isIdle()) Thread.sleep(10);
            else looper.runOneTask();
        }
    }

    private static String status(MainActivity activity) {
        return activity.txtPlayerStatus.getText().toString();
    }

    private Notification notification() {
        // Gives null when nothing is posted under id 1, which the exit tests use to prove the
        // notification was removed.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private void assertStarted(MainActivity activity, String action, String data) {
        // Idles first so that work posted by the click runs. getNextStartedActivity removes the
        // intent it returns, so repeated calls check started intents in order.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    private void play(MainActivity activity) throws InterruptedException {
        activity.bntPlay.performClick();
        // Waits for the playing status, which appears only once audio is flowing, so later steps
        // act on a running stream.
        waitFor(() -> status(activity).equals(activity.getString(R.string.text_playing)));
    }

    private void pause(MainActivity activity) throws InterruptedException {
        activity.bntPause.performClick();
        // Waits for the play button to show again, the visible sign that pausing has finished.
        waitFor(() -> activity.bntPlay.getVisibility() == View.VISIBLE);
    }

    @Test
    public void launchBuildsTheScreenAndBindsTheService() {
        activity = launch(app);

        assertNotNull(activity.imgPlayer.getDrawable());
        assertEquals(View.VISIBLE, activity.bntPlay.getVisibility());
        assertEquals(View.INVISIBLE, activity.bntPause.getVisibility());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        assertFalse(activity.equalizer.isAnimating());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // Exactly one binding, from the bindService that launch wired up.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void noNetworkWarnsAndTheScreenStaysUp() {
        // No active network, set before launch so the check during startup already sees it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = launch(app);

        // The warning is found by the tag it was shown under. It is a CloseDialogFragment, whose
        // only button just closes the dialog.
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CloseDialogFragment");
        AlertDialog dialog = (AlertDialog) warning.getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The warning leaves the activity running and the play button usable.
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.bntPlay.getVisibility());
    }

    @Test
    public void playShowsProgressThenChargingThenPlaying() throws InterruptedException {
        activity = launch(app);

        activity.bntPlay.performClick();
        // Checked before any looper task runs, so the click handler shows the progress bar
        // synchronously.
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        waitFor(() -> status(activity).equals(activity.getString(R.string.text_charging)));
        // The notification already reads "Reproduciendo" while the stream is still charging.
        assertEquals("Reproduciendo", shadowOf(notification()).getContentText());
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification's content intent reopens MainActivity.
        Intent reopen = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());

        waitFor(() -> status(activity).equals(activity.getString(R.string.text_playing)));
        assertEquals(View.VISIBLE, activity.bntPause.getVisibility());
        assertEquals(View.INVISIBLE, activity.bntPlay.getVisibility());
        // Once playing, the progress bar is GONE rather than INVISIBLE.
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(activity.equalizer.isAnimating());
    }

    @Test
    public void nowPlayingShowsTheStreamTitleAndGenre() throws InterruptedException {
        activity = launch(app);

        play(activity);
        // Either title is accepted because a later metadata block may already have replaced the
        // first one by the time the wait checks.
        waitFor(() -> activity.txtMetaTitle.getText().toString().matches("Gol de Xela|Resumen"));
        // The genre comes from the icy-genre header, not from the in-band blocks.
        assertEquals("Deportes", activity.txtMetaGenre.getText().toString());
    }

    @Test
    public void pauseStopsTheStreamAndExitThenClosesAtOnce() throws InterruptedException {
        activity = launch(app);
        play(activity);

        pause(activity);
        assertEquals(activity.getString(R.string.text_paused), status(activity));
        assertEquals(View.INVISIBLE, activity.bntPause.getVisibility());
        assertEquals("Pausado", shadowOf(notification()).getContentText());
        assertFalse(activity.equalizer.isAnimating());

        // Back alone does not close the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Exit while paused finishes at once and clears the notification.
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
        assertNull(notification());
    }

    @Test
    public void exitWhilePlayingClosesAfterTheStreamStops() throws InterruptedException {
        activity = launch(app);
        play(activity);

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        // While playing, exit does not finish right away. The activity finishes only after the
        // stream has stopped, and the status ends as paused.
        assertFalse(activity.isFinishing());
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.text_paused), status(activity));
        assertNull(notification());
    }

    @Test
    public void unreachableStreamResetsTheButtonsWithAnError() throws Exception {
        // Binding port 0 reserves a free port, and closing the socket at the end of the try block
        // leaves nothing listening there, so connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("stream.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        activity = launch(app);

        activity.bntPlay.performClick();
        // The toast is the sign that the failure has been reported.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.text_exception_radio), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.text_paused), status(activity));
        assertEquals(View.VISIBLE, activity.bntPlay.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // After the failure, the notification shows the paused text, the same as after a manual
        // pause.
        assertEquals("Pausado", shadowOf(notification()).getContentText());
    }

    @Test
    public void shareSendsTheStoreLink() {
        activity = launch(app);

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Menu items start their intents synchronously, so no idle is needed here.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.fenredex.tiempofueraxela",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactPopupOpensDialerWhatsAppAndMessenger() {
        activity = launch(app);

        activity.btnContact.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_phone).performClick();
        // Each click is checked right away, and assertStarted consumes the intent, so the next
        // check sees only the next button's intent.
        assertStarted(activity, Intent.ACTION_DIAL, "tel:+50255550100");
        popup.getContentView().findViewById(R.id.btn_whatsapp).performClick();
        assertStarted(activity, Intent.ACTION_VIEW, "https://api.whatsapp.com/send?phone=+50255550101");
        popup.getContentView().findViewById(R.id.btn_messenger).performClick();
        assertStarted(activity, Intent.ACTION_VIEW, "https://m.me/radioexample");
    }

    @Test
    public void announceDialogCallsOrCancels() {
        activity = launch(app);

        activity.btnAnnounce.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title view uses the appcompat alertTitle id, not an id from this app.
        assertEquals(activity.getString(R.string.dialog_announcement_title_1), ((TextView) dialog.findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNotNull(((android.widget.ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertTrue(((TextView) dialog.findViewById(R.id.txt_dialog_announce_data)).getText().toString()
                .startsWith("Tiempo Fuera Xela transmitiendo"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button dials the same number as the contact popup's phone button.
        assertStarted(activity, Intent.ACTION_DIAL, "tel:+50255550100");

        activity.btnAnnounce.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        ((AlertDialog) second).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        // Null because assertStarted already consumed the dial intent, and Cancel started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mediosGtOpensTheStoreAppOrFallsBackToTheWeb() {
        activity = launch(app);

        activity.btnMediosGt.performClick();
        // By default Robolectric does not check that an activity can handle the intent, so the
        // market intent is recorded as started.
        assertStarted(activity, Intent.ACTION_VIEW, "market://details?id=gt.medios.radio");

        String web = "https://play.google.com/store/apps/details?id=gt.medios.radio";
        // With checking on, an intent that no activity resolves makes startActivity throw. Only
        // the web intent is given a ResolveInfo, so the market attempt fails and the web link is
        // the one started.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(web)), new ResolveInfo());
        activity.btnMediosGt.performClick();
        assertStarted(activity, Intent.ACTION_VIEW, web);
    }

    @Test
    public void mapOpensTheStationLocation() {
        activity = launch(app);

        activity.btnGeo.performClick();
        // The map intent is a maps URL with the station's coordinates and navigate=yes.
        assertStarted(activity, Intent.ACTION_VIEW, "http://maps.google.com/maps?q=loc:14.0000000,-91.000000&navigate=yes");
    }
}
