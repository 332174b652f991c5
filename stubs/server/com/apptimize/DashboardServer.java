/*
 * Runs a Java-WebSocket server that, once an app is connected, sends each non-blank line not
 * starting with # (from a file or stdin) as one text frame to all apps, and logs incoming
 * messages, cutting those over 300 characters.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the Apptimize dashboard, the server the library's live link (ConfigStore, Sender)
 * connects to. It sends the commands it is given, one JSON text frame per line, to the connected
 * apps and logs every message it receives from them. Not part of the library.
 */
public class DashboardServer extends WebSocketServer {
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final PrintStream log;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile CountDownLatch connected = new CountDownLatch(1);

    public DashboardServer(InetSocketAddress address, PrintStream log) {
        super(address);
        this.log = log;
        setReuseAddr(true);
    }

    /** Starts listening and returns the port once it does. */
    int open() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("dashboard stand-in did not start");
        }
        return getPort();
    }

    /** Waits until an app is connected (at most the given seconds). */
    boolean awaitClient(long seconds) throws InterruptedException {
        return connected.await(seconds, TimeUnit.SECONDS);
    }

    /** Sends a command to every connected app. */
    void command(String json) {
        log.println(">> " + json);
        broadcast(json);
    }

    @Override
    public void onStart() {
        log.println("dashboard stand-in listening on port " + getPort());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        log.println("app connected from " + conn.getRemoteSocketAddress());
        connected.countDown();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        log.println("<< " + (message.length() > 300 ? message.substring(0, 300) + "... (" + message.length() + " chars)" : message));
        received.add(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        log.println("app disconnected (" + code + " " + reason + ")");
        if (getConnections().isEmpty()) {
            // A fresh latch once the last app leaves makes awaitClient block again until another
            // app connects.
            connected = new CountDownLatch(1);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log.println("error: " + ex);
    }

    /** Usage: DashboardServer port [commands-file]; without a file, commands are read from stdin. */
    public static void main(String[] args) throws Exception {
        DashboardServer server = new DashboardServer(new InetSocketAddress(Integer.parseInt(args[0])), System.out);
        server.open();
        BufferedReader in = new BufferedReader(args.length > 1
                ? new FileReader(args[1]) : new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            while (!server.awaitClient(60)) {
                server.log.println("waiting for an app to connect");
            }
            server.command(line.trim());
        }
    }
}
