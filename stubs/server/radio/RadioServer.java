// Stand-in for the station's stream server, which can't be reached here: a small ICY radio on
// 127.0.0.1. It answers a GET with the station's icy-* headers and loops an MP3 file paced at the
// file's bitrate, with a StreamTitle block every META_INT bytes when the client asks for metadata.
// Run: java stubs/server/radio/RadioServer.java PORT FILE.mp3 NAME GENRE DESCRIPTION TITLE...
package radio;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The constructor reads the bitrate from the first Layer III frame header, binds the loopback
 * socket and starts a daemon thread that hands each accepted connection to a daemon thread of its
 * own. That thread reads request lines up to the blank one, then sends the MP3 in chunks of at
 * most a tenth of a second of audio, sleeping until the bytes sent match the elapsed time; close
 * makes the acceptor return and each stream end after its current block.
 */
public class RadioServer implements Closeable {

    public static final int META_INT = 2048;
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final ServerSocket server;
    private final byte[] mp3;
    private final int bytesPerSecond;
    private final String headers;
    private final String[] titles;

    public RadioServer(int port, byte[] mp3, String name, String genre, String description, String... titles)
            throws IOException {
        this.mp3 = mp3;
        this.bytesPerSecond = bitrate(mp3) / 8;
        this.headers = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + name + "\r\nicy-genre: " + genre
                + "\r\nicy-description: " + description + "\r\n";
        this.titles = titles;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "RadioServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** The bitrate in the first Layer III frame header, in bits per second. */
    static int bitrate(byte[] mp3) {
        for (int i = 0; i + 2 < mp3.length; i++) {
            if ((mp3[i] & 0xff) == 0xff && (mp3[i + 1] & 0xe6) == 0xe2) {
                int[] table = (mp3[i + 1] & 0x18) == 0x18 ? MPEG1_KBPS : MPEG2_KBPS;
                return table[(mp3[i + 2] & 0xf0) >> 4] * 1000;
            }
        }
        throw new IllegalArgumentException("no MP3 Layer III frame");
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread stream = new Thread(() -> serve(client), "RadioServer client");
                stream.setDaemon(true);
                stream.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader request = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean metadata = false;
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
                metadata |= line.replace(" ", "").equalsIgnoreCase("Icy-MetaData:1");
            OutputStream out = socket.getOutputStream();
            out.write((headers + (metadata ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            long start = System.currentTimeMillis();
            long sent = 0;
            int position = 0;
            for (int block = 0; !server.isClosed(); block++) {
                for (int left = META_INT; left > 0; ) {
                    int count = Math.min(Math.min(left, bytesPerSecond / 10), mp3.length - position);
                    out.write(mp3, position, count);
                    position = (position + count) % mp3.length;
                    left -= count;
                    sent += count;
                    Thread.sleep(Math.max(0, sent * 1000 / bytesPerSecond - (System.currentTimeMillis() - start)));
                }
                if (metadata) out.write(metadataBlock("StreamTitle='" + titles[block % titles.length] + "';"));
            }
        } catch (IOException | InterruptedException gone) {
            // the client went away or the server closed
        }
    }

    private static byte[] metadataBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    public static void main(String[] args) throws Exception {
        RadioServer radio = new RadioServer(Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])),
                args[2], args[3], args[4], Arrays.copyOfRange(args, 5, args.length));
        System.out.println("Radio on http://127.0.0.1:" + radio.getPort());
        Thread.currentThread().join();
    }
}
