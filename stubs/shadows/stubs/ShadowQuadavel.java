/*
 * Stand-in for the Go core (libgojni), a Robolectric shadow of quadavel.Quadavel's native methods. No proxy protocol:
 * it relays the tunnel file to the proxy server over TCP, counting bytes both ways; its speed test goes direct.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import quadavel.Protector;
import quadavel.Quadavel;

/**
 * startNextGenerationVPN first stops any running relay, then connects a socket to the host and
 * port of the config URL, passing its descriptor to the protector before connecting, and starts a
 * thread that polls the tunnel file and the socket in turn. That thread adds to the static
 * counters that download() and upload() read, and which each start resets to zero.
 * stopNextGenerationVPN interrupts and joins the thread before closing the socket, and checkProxy
 * reports only the TCP connect time in milliseconds.
 */
@Implements(Quadavel.class)
public class ShadowQuadavel {
    private static final AtomicLong downloaded = new AtomicLong();
    private static final AtomicLong uploaded = new AtomicLong();
    private static SocketChannel server;
    private static Thread relay;
    private static long startedAt;

    /** The proxy server of a config URL: scheme://[user@]host:port[?query]. */
    private static InetSocketAddress proxyServer(String config) {
        URI uri = URI.create(config);
        return new InetSocketAddress(uri.getHost(), uri.getPort());
    }

    @Implementation
    protected static synchronized String startNextGenerationVPN(long fd, String config, boolean blockquic, Protector protector) {
        stopNextGenerationVPN();
        try {
            InetSocketAddress address = proxyServer(config);
            SocketChannel channel = SocketChannel.open();
            Field fdVal = channel.getClass().getDeclaredField("fdVal");
            fdVal.setAccessible(true);
            protector.protect(fdVal.getInt(channel));
            channel.socket().connect(address, 5000);
            channel.configureBlocking(false);
            FileChannel tunnel = FileChannel.open(Path.of("/proc/self/fd/" + fd));
            downloaded.set(0);
            uploaded.set(0);
            server = channel;
            startedAt = System.currentTimeMillis();
            relay = new Thread(() -> relay(tunnel, channel));
            relay.start();
            return "";
        } catch (Exception e) {
            return e.toString();
        }
    }

    private static void relay(FileChannel tunnel, SocketChannel channel) {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        try (tunnel) {
            while (true) {
                int sent = tunnel.read(buffer.clear());
                for (buffer.flip(); buffer.hasRemaining(); ) channel.write(buffer);
                int received = channel.read(buffer.clear());
                uploaded.addAndGet(Math.max(sent, 0));
                downloaded.addAndGet(Math.max(received, 0));
                if (sent <= 0 && received <= 0) Thread.sleep(20);
            }
        } catch (Exception e) {
            // stopped, or the connection ended
        }
    }

    @Implementation
    protected static synchronized void stopNextGenerationVPN() {
        if (relay == null) return;
        relay.interrupt();
        try {
            relay.join();
            server.close();
        } catch (Exception e) {
            // closed already
        }
        relay = null;
    }

    @Implementation
    protected static synchronized boolean ngtunIsRunning() {
        return relay != null;
    }

    @Implementation
    protected static synchronized long uptime() {
        return relay == null ? 0 : (System.currentTimeMillis() - startedAt) / 1000;
    }

    @Implementation
    protected static long download() {
        return downloaded.get();
    }

    @Implementation
    protected static long upload() {
        return uploaded.get();
    }

    @Implementation
    protected static String checkProxy(String config) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(proxyServer(config), 5000);
            return String.valueOf((System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Implementation
    protected static String speedtest(String proxy, String urlDownload, String urlUpload) {
        try {
            long start = System.nanoTime();
            long bytes;
            try (InputStream in = new URL(urlDownload).openStream()) {
                bytes = in.transferTo(OutputStream.nullOutputStream());
            }
            long downloadRate = rate(bytes, start);
            start = System.nanoTime();
            HttpURLConnection upload = (HttpURLConnection) new URL(urlUpload).openConnection();
            upload.setDoOutput(true);
            upload.setFixedLengthStreamingMode(bytes);
            byte[] chunk = new byte[65536];
            try (OutputStream out = upload.getOutputStream()) {
                for (long left = bytes; left > 0; left -= chunk.length) out.write(chunk, 0, (int) Math.min(left, chunk.length));
            }
            upload.getInputStream().close();
            return "download " + downloadRate + " B/s, upload " + rate(bytes, start) + " B/s";
        } catch (Exception e) {
            return e.toString();
        }
    }

    private static long rate(long bytes, long since) {
        return bytes * 1_000_000_000L / Math.max(1, System.nanoTime() - since);
    }
}
