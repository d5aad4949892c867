package com.fenredex.tiempofueraxela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radio.RadioServer;

/**
 * The README's start command, not a test: the app under Robolectric, its host here, against the
 * radio stand-in on a free loopback port. It taps play, prints what the screen shows while the
 * stream plays, taps pause and exits by the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRadio {

    @Test
    public void start() throws Exception {
        try (RadioServer radio = new RadioServer(0, StartRadio.class.getResourceAsStream("/radio.mp3").readAllBytes(),
                "Tiempo Fuera", "Deportes", "Radio deportiva de Xela", "Gol de Xela", "Resumen de la jornada")) {
            System.setProperty("stream.url", "http://127.0.0.1:" + radio.getPort());
            MainActivity activity = MainActivityTest.launch(RuntimeEnvironment.getApplication());
            activity.bntPlay.performClick();
            for (int second = 1; second <= 4; second++) show(activity, second + " s");
            activity.bntPause.performClick();
            show(activity, "pause");
            shadowOf(activity).clickMenuItem(R.id.action_exit);
            System.out.println("exit: the screen closes: " + activity.isFinishing());
        }
    }

    /** Runs the main looper for a second, then prints the screen and the notification. */
    private static void show(MainActivity activity, String when) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println(when + ": status '" + activity.txtPlayerStatus.getText() + "', title '"
                + activity.txtMetaTitle.getText() + "', genre '" + activity.txtMetaGenre.getText()
                + "', notification '" + shadowOf(notification).getContentText() + "'");
    }
}
