// Stand-in for the AAC/MP3 stream player library's MultiPlayer (not served by any registry): it
// plays an MP3 stream on its own thread, decoding it with JLayer into one AudioTrack, and reports
// the stream's ICY metadata (the icy-* headers and the in-band StreamTitle) and its state.
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class MultiPlayer {

    private final PlayerCallback callback;
    private final int audioBufferCapacityMs;
    private volatile boolean stopped;

    /**
     * This stub ignores decodeBufferCapacityMs, whereas the library uses it to size its decode
     * buffer.
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
    }

    /**
     * Returns at once; the stream plays on a thread of its own until stop() or its end.
     */
    public void playAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }, "MultiPlayer").start();
    }

    public void stop() {
        stopped = true;
    }

    /**
     * This stub decodes only MP3, through JLayer, whereas the library also plays AAC streams with
     * an AAC decoder.
     */
    private void play(String url) {
        AudioTrack track = null;
        InputStream in = null;
        long decodedSamples = 0;
        int sampleRate = 1;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            in = connection.getInputStream();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getKey().startsWith("icy-"))
                    callback.playerMetadata(header.getKey(), header.getValue().get(0));
            }
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            Bitstream bitstream = new Bitstream(metaInt > 0 ? new IcyInputStream(in, metaInt) : in);
            Decoder decoder = new Decoder();
            callback.playerStarted();
            long start = System.currentTimeMillis();
            Header frame;
            while (!stopped && (frame = bitstream.readFrame()) != null) {
                SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(frame, bitstream);
                bitstream.closeFrame();
                if (track == null) {
                    sampleRate = pcm.getSampleFrequency();
                    int channels = pcm.getChannelCount();
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                            channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            sampleRate * channels * 2 * audioBufferCapacityMs / 1000, AudioTrack.MODE_STREAM);
                    callback.playerAudioTrackCreated(track);
                    track.play();
                }
                track.write(pcm.getBuffer(), 0, pcm.getBufferLength());
                decodedSamples += pcm.getBufferLength() / pcm.getChannelCount();
                long bufferedMs = decodedSamples * 1000 / sampleRate - (System.currentTimeMillis() - start);
                callback.playerPCMFeedBuffer(true, (int) Math.max(0, Math.min(bufferedMs, audioBufferCapacityMs)),
                        audioBufferCapacityMs);
            }
        } catch (Exception e) {
            callback.playerException(e);
            return;
        } finally {
            if (track != null) track.release();
            close(in);
        }
        callback.playerStopped((int) (decodedSamples * 1000 / sampleRate));
    }

    private static void close(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (IOException ignored) {
            // the connection is gone either way
        }
    }

    /**
     * Takes out the metadata block that an ICY server puts after every metaInt bytes of audio: a
     * length byte (in 16-byte units), then text such as StreamTitle='...';
     */
    private class IcyInputStream extends FilterInputStream {

        private final int metaInt;
        private int audioLeft;

        IcyInputStream(InputStream in, int metaInt) {
            super(in);
            this.metaInt = metaInt;
            audioLeft = metaInt;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (audioLeft == 0) {
                readMetadata();
                audioLeft = metaInt;
            }
            int count = in.read(buffer, offset, Math.min(length, audioLeft));
            if (count > 0) audioLeft -= count;
            return count;
        }

        private void readMetadata() throws IOException {
            int length = in.read();
            if (length <= 0) return;
            byte[] block = new byte[length * 16];
            new DataInputStream(in).readFully(block);
            String text = new String(block, StandardCharsets.UTF_8);
            int start = text.indexOf("StreamTitle='");
            int end = text.indexOf("';", start);
            if (!stopped && start >= 0 && end > start)
                callback.playerMetadata("StreamTitle", text.substring(start + 13, end));
        }
    }
}
