/*
 * Bound service that owns the AAC stream player. start creates a MultiPlayer and begins
 * asynchronous playback of a URL, and stop halts the player and discards it. The player reports
 * events through PlayerCallback. Each event is posted through a Handler made in onCreate and then
 * relayed to the single PlayerServiceCallbacks set by setCallbacks. Clients bind through
 * LocalBinder to get this instance directly.
 */
package com.fenredex.tiempofueraxela;

import android.app.Service;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.fenredex.tiempofueraxela.io.LocalConstants;
import com.fenredex.tiempofueraxela.io.PlayerServiceCallbacks;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class PlayStreamingService extends Service implements PlayerCallback {

    /**
     * Passed to MultiPlayer as the audio buffer and decoder capacities, in milliseconds.
     */
    private static final int AAC_BUFFER_CAPACITY_MS = 2500;
    private static final int AAC_DECODER_CAPACITY_MS = 700;

    /**
     * Set by the bound activity and cleared when that activity is destroyed; each relay reads it
     * only when its runnable runs.
     */
    private PlayerServiceCallbacks playerServiceCallbacks;

    private final IBinder binder = new LocalBinder();
    MultiPlayer multiPlayer;


    Handler uiHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public PlayStreamingService getService() {
            return PlayStreamingService.this;
        }
    }

    // callback kontakt zu activity
    public void setCallbacks(PlayerServiceCallbacks callbacks) {
        playerServiceCallbacks = callbacks;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, on the main thread, so posted runnables run on the UI thread.
        uiHandler = new Handler();

        // The same one-time ICY handler registration as the activity; the second attempt throws,
        // and that is caught and logged.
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

    }

    public  int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(LocalConstants.LOG, "Servicio Iniciado");
        // Only logs, then returns the default start behavior.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Stops any stream still playing when the service is destroyed.
        if( multiPlayer != null ) {
            multiPlayer.stop();
            multiPlayer = null;
        }

        Log.d(LocalConstants.LOG, "Servicio Terminado");
    }

    public void start(String streamURL) {

        // Each call creates a fresh MultiPlayer; playAsync returns at once, and progress arrives
        // through the PlayerCallback methods below.
        multiPlayer = new MultiPlayer(this,AAC_BUFFER_CAPACITY_MS,AAC_DECODER_CAPACITY_MS);
        multiPlayer.playAsync(streamURL);

    }

    public void stop() {
        // Nulling the reference lets start create a new player; the stop is reported later through
        // playerStopped.
        if( multiPlayer != null ) {
            multiPlayer.stop();
            multiPlayer = null;
        }

    }



    public void message()
    {

        Log.d(LocalConstants.LOG, "Message");

    }

    @Override
    public void playerStarted() {
        uiHandler.post(new Runnable() { // This thread runs in the UI
            @Override
            public void run() {
                playerServiceCallbacks.playerStarted();
            }
        });
    }

    @Override
    public void playerPCMFeedBuffer(final boolean isPlaying, final int bufferedMs, final int capacityMs) {
        uiHandler.post(new Runnable() { // This thread runs in the UI
            @Override
            public void run() {
                // Buffer updates with isPlaying false are dropped, so the activity sees feed
                // events only while audio is playing.
                if( isPlaying )
                    playerServiceCallbacks.playerPCMFeedBuffer(isPlaying,bufferedMs,capacityMs);
            }
        });
    }

    @Override
    public void playerStopped(int playedMs) {
        // playedMs is not passed on; the activity's playerStopped takes no arguments.
        uiHandler.post(new Runnable() { // This thread runs in the UI
            @Override
            public void run() {
                playerServiceCallbacks.playerStopped();
            }
        });
    }

    @Override
    public void playerException(final Throwable t) {
        uiHandler.post(new Runnable() { // This thread runs in the UI
            @Override
            public void run() {

                playerServiceCallbacks.playerException();
            }
        });
    }

    @Override
    public void playerMetadata(final String key, final String value) {
        uiHandler.post(new Runnable() { // This thread runs in the UI
            @Override
            public void run() {
                playerServiceCallbacks.playerMetadata(key, value);
            }
        });
    }

    @Override
    public void playerAudioTrackCreated(AudioTrack atrack) {
    }

    /**
     * Same rule as the activity's helper: text before the first '-', else before the first ':',
     * trimmed.
     */
    private String getArtistFromAAC(String streamTitle) {
        int pos = streamTitle.indexOf("-");
        if( pos <= 0 ) pos = streamTitle.indexOf(":");
        if( pos > 0 ) streamTitle = streamTitle.substring(0, pos);
        return streamTitle.trim();
    }
    /**
     * Same slicing as the activity's helper: from after the first '-' or ':' up to the first '('
     * or, when present, '['.
     */
    private String getTrackFromAAC(String streamTitle) {
        int start = streamTitle.indexOf("-") + 1;
        if( start <= 0 ) start = streamTitle.indexOf(":") + 1;
        String track = streamTitle;
        if( start > 0 ) track = streamTitle.substring(start);
        int end = streamTitle.indexOf("(");
        if( end > 0 ) track = streamTitle.substring(start, end);
        end = streamTitle.indexOf("[");
        if( end > 0 ) track = streamTitle.substring(start, end);
        return track.trim();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }
}
