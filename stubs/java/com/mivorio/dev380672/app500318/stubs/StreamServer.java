/*
 * Stand-in for the stream server the app's track list points at (a SHOUTcast v1 style server).
 * It is not the real server: it runs on loopback only, for tests and for trying the app on this
 * machine. It serves
 *   GET /web_track.mp3  the web track's file (a short generated silent MP3 with an ID3v1 tag),
 *   GET /stream         an endless live stream of silent MP3 frames until the client closes,
 *   GET /7.html         the SHOUTcast v1 status line of its own state:
 *     <html><body>currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body></html>
 * Run with: java ...stubs.StreamServer [port]   (default port 8765), until killed.
 */
package com.mivorio.dev380672.app500318.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves three GET paths on loopback sockets. start binds the socket and runs a daemon accept
 * thread, and acceptLoop gives each connection its own daemon worker. Each worker runs serve,
 * which reads the request line, skips the headers and passes the request to respond or stream. The
 * clients, workers and listeners collections are shared under the object's lock, and stream
 * registers its listener there so statusHtml can count it. stop closes every socket, waits for the
 * threads and then clears that state, so start can be called again.
 */
public class StreamServer
{
    public static final int DEFAULT_PORT = 8765;
    /** Bitrate of the live stream in kbit/s, as the status line reports it. */
    public static final int BITRATE = 32;
    public static final int MAX_LISTENERS = 32;
    public static final String SONG_TITLE = "Stand-in live stream - Silence";

    /* MPEG-1 Layer III, 32 kbit/s, 48000 Hz, mono, no CRC: 144 * 32000 / 48000 = 96 bytes, 24 ms. */
    private static final int FRAME_SIZE = 96;
    private static final int FRAME_MILLIS = 24;

    private final int requestedPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final Set<Socket> clients = new HashSet<Socket>();
    private final List<Thread> workers = new ArrayList<Thread>();
    /* Connected stream listeners, keyed by socket, valued by their address. */
    private final Map<Socket, InetAddress> listeners = new HashMap<Socket, InetAddress>();
    private int peakListeners;
    private String statusHtmlOverride;

    public StreamServer(int port)
    {
        requestedPort = port;
    }

    public synchronized void start() throws IOException
    {
        if (serverSocket != null) {
            return;
        }
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        serverSocket = socket;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                acceptLoop(socket);
            }
        }, "StreamServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop()
    {
        Thread accepting;
        List<Thread> running;
        synchronized (this) {
            if (serverSocket == null) {
                return;
            }
            closeQuietly(serverSocket);
            serverSocket = null;
            for (Socket client : clients) {
                closeQuietly(client);
            }
            accepting = acceptThread;
            acceptThread = null;
            running = new ArrayList<Thread>(workers);
        }
        join(accepting);
        for (Thread worker : running) {
            join(worker);
        }
        synchronized (this) {
            clients.clear();
            workers.clear();
            listeners.clear();
            peakListeners = 0;
            statusHtmlOverride = null;
        }
    }

    public synchronized int getPort()
    {
        return serverSocket != null ? serverSocket.getLocalPort() : requestedPort;
    }

    /** For tests: /7.html serves this page instead of the server's own state; null goes back to it. */
    public synchronized void setStatusHtml(String html)
    {
        statusHtmlOverride = html;
    }

    /** The status line /7.html serves now. */
    public synchronized String statusHtml()
    {
        if (statusHtmlOverride != null) {
            return statusHtmlOverride;
        }
        Set<InetAddress> unique = new HashSet<InetAddress>(listeners.values());
        // The second field is always 1 here, while a SHOUTcast v1 server reports 0 there when no
        // source is connected.
        return "<html><body>" + listeners.size() + "," + 1 + "," + peakListeners + "," + MAX_LISTENERS + ","
                + unique.size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
    }

    /** The bytes served at /web_track.mp3: one second of silent frames and an ID3v1 tag. */
    public static byte[] webTrackBytes()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = silentFrame();
        for (int i = 0; i < 1000 / FRAME_MILLIS; i++) {
            out.write(frame, 0, frame.length);
        }
        byte[] tag = new byte[128];
        put(tag, 0, "TAG", 3);
        put(tag, 3, "Web track", 30);
        put(tag, 33, "Stand-in artist", 30);
        put(tag, 63, "Stand-in album", 30);
        put(tag, 93, "2020", 4);
        tag[127] = (byte) 255;
        out.write(tag, 0, tag.length);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final StreamServer server = new StreamServer(port);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run()
            {
                server.stop();
            }
        }));
        System.out.println("StreamServer on http://localhost:" + server.getPort() + "/ (stream, web_track.mp3, 7.html)");
        Thread.sleep(Long.MAX_VALUE);
    }

    private static byte[] silentFrame()
    {
        // Header, then 17 bytes of zero side info (no main data): decodes as silence.
        byte[] frame = new byte[FRAME_SIZE];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x14;
        frame[3] = (byte) 0xC0;
        return frame;
    }

    private static void put(byte[] target, int offset, String text, int length)
    {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, target, offset, Math.min(bytes.length, length));
    }

    private void acceptLoop(ServerSocket socket)
    {
        while (!socket.isClosed()) {
            final Socket client;
            try {
                client = socket.accept();
            } catch (IOException e) {
                break;
            }
            synchronized (this) {
                if (serverSocket != socket) {
                    closeQuietly(client);
                    break;
                }
                clients.add(client);
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try {
                            serve(client);
                        } catch (IOException e) {
                            // The client went away or the server stopped.
                        } finally {
                            closeQuietly(client);
                            synchronized (StreamServer.this) {
                                clients.remove(client);
                                workers.remove(Thread.currentThread());
                            }
                        }
                    }
                }, "StreamServer-client");
                worker.setDaemon(true);
                workers.add(worker);
                worker.start();
            }
        }
    }

    private void serve(Socket client) throws IOException
    {
        client.setSoTimeout(10000);
        InputStream in = client.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        String line;
        do {
            line = readLine(in);
        } while (line != null && line.length() > 0);
        String[] parts = requestLine.split(" ");
        String method = parts.length > 1 ? parts[0] : "";
        String path = parts.length > 1 ? parts[1] : "";
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        OutputStream out = client.getOutputStream();
        if (!"GET".equals(method)) {
            respond(out, "405 Method Not Allowed", "text/plain", "Only GET\n".getBytes(StandardCharsets.US_ASCII));
        } else if ("/web_track.mp3".equals(path)) {
            respond(out, "200 OK", "audio/mpeg", webTrackBytes());
        } else if ("/7.html".equals(path)) {
            respond(out, "200 OK", "text/html", statusHtml().getBytes(StandardCharsets.ISO_8859_1));
        } else if ("/stream".equals(path)) {
            stream(client, out);
        } else {
            respond(out, "404 Not Found", "text/plain", "Not found\n".getBytes(StandardCharsets.US_ASCII));
        }
    }

    private void stream(Socket client, OutputStream out) throws IOException
    {
        synchronized (this) {
            listeners.put(client, client.getInetAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // The status line is HTTP/1.0, where a SHOUTcast v1 server answers a stream request
            // with ICY 200 OK. No icy-metaint header is sent, so title metadata is never
            // interleaved into the frames.
            String head = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + BITRATE
                    + "\r\nicy-name: " + SONG_TITLE + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            byte[] frame = silentFrame();
            while (!client.isClosed()) {
                out.write(frame);
                out.flush();
                try {
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } finally {
            synchronized (this) {
                listeners.remove(client);
            }
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException
    {
        String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int end = line.length();
                if (end > 0 && line.charAt(end - 1) == '\r') {
                    line.setLength(end - 1);
                }
                return line.toString();
            }
            if (line.length() < 8192) {
                line.append((char) c);
            }
        }
        return line.length() > 0 ? line.toString() : null;
    }

    private static void join(Thread thread)
    {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable)
    {
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing to do.
        }
    }
}
