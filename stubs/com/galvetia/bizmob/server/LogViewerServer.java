// Stand-in for the remote log viewer that util/WebSocketLogger sends the app's log lines to (the
// settings' log viewer address): a WebSocket server on 127.0.0.1 that keeps and prints each line.
package com.galvetia.bizmob.server;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class LogViewerServer extends WebSocketServer {
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final PrintStream out;
    private final CountDownLatch started = new CountDownLatch(1);

    /** port 0 takes a free port; out (may be null) gets each line as it arrives. */
    public LogViewerServer(int port, PrintStream out) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.out = out;
        setReuseAddr(true);
    }

    /** The port listened on, once started. */
    public int awaitPort() throws InterruptedException {
        started.await(10, TimeUnit.SECONDS);
        return getPort();
    }

    /** The first line received that contains text, waiting up to millis for it. */
    public String awaitLine(String text, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (lines) {
                for (String line : lines) if (line.contains(text)) return line;
            }
        }
        return null;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (out != null) out.println("log viewer: " + conn.getRemoteSocketAddress() + " connected");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (out != null) out.println("log viewer: " + conn.getRemoteSocketAddress() + " closed " + code);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        lines.add(message);
        if (out != null) out.println(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        onMessage(conn, StandardCharsets.UTF_8.decode(message).toString());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (out != null) out.println("log viewer: " + ex);
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
