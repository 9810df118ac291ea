/*
 * Runs a WebSocket server on a loopback port that plays the dashboard side of the protocol. On
 * open it sends op 0 with heartbeatMs. An op 1 whose token matches gets op 2 with the capabilities
 * JSON, and any other op 1 gets op 3 and then close code 4001. An op 4 is answered with op 5 while
 * ackHeartbeats is set. Every received frame is queued in frames, which next drains, and the
 * constructor blocks for up to 5 s until the server has started.
 */
package link.madsi.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** A small dashboard gateway on 127.0.0.1: HELLO on open, the one token it takes, every frame kept. */
class HubGateway extends WebSocketServer {
    final String token;
    final String capabilities;
    final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
    final AtomicInteger opened = new AtomicInteger();
    /**
     * These are read on the socket thread, so tests can set heartbeatMs before the client connects
     * and clear ackHeartbeats mid-test.
     */
    volatile long heartbeatMs = 30_000;
    volatile boolean ackHeartbeats = true;
    volatile WebSocket last;
    private final CountDownLatch started = new CountDownLatch(1);

    HubGateway(String token, String capabilities) throws InterruptedException {
        // Port 0 lets the OS pick a free port; url() reads the bound port back through getPort.
        super(new InetSocketAddress("127.0.0.1", 0));
        this.token = token;
        this.capabilities = capabilities;
        setReuseAddr(true);
        start();
        // Waits for onStart so that url() has a real port; if 5 s pass, the constructor returns
        // anyway.
        started.await(5, TimeUnit.SECONDS);
    }

    String url() { return "ws://127.0.0.1:" + getPort() + "/"; }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
        opened.incrementAndGet();
        last = conn;
        conn.send("{\"op\":0,\"d\":{\"heartbeatIntervalMs\":" + heartbeatMs + "}}");
    }

    @Override public void onMessage(WebSocket conn, String message) {
        JsonObject f = JsonParser.parseString(message).getAsJsonObject();
        frames.add(f);
        int op = f.get("op").getAsInt();
        if (op == 1 && token.equals(f.getAsJsonObject("d").get("token").getAsString())) {
            conn.send("{\"op\":2,\"d\":{\"protocolVersion\":1,\"capabilities\":" + capabilities + "}}");
        } else if (op == 1) {
            conn.send("{\"op\":3,\"d\":{\"reason\":\"unknown token\"}}");
            // The wrong-token test expects the core to hold off re-dialling after this close code.
            conn.close(4001, "token rejected");
        } else if (op == 4 && ackHeartbeats) {
            conn.send("{\"op\":5}");
        }
    }

    /** Sends a frame to the last connection. */
    void say(String json) { last.send(json); }

    /** The next frame of this op (and type, when given), skipping others; fails after 8 s. */
    JsonObject next(int op, String type) throws InterruptedException {
        long until = System.currentTimeMillis() + 8_000;
        // The deadline is fixed before the loop, so skipping frames never extends the 8 s wait.
        for (long left; (left = until - System.currentTimeMillis()) > 0; ) {
            // A polled frame that does not match is dropped rather than put back, so a later call
            // to next cannot see it.
            JsonObject f = frames.poll(left, TimeUnit.MILLISECONDS);
            // When a type is given, only frames carrying a matching "t" field qualify; a frame
            // without "t" never matches.
            if (f != null && f.get("op").getAsInt() == op
                    && (type == null || (f.has("t") && type.equals(f.get("t").getAsString())))) return f;
        }
        throw new AssertionError("no op " + op + " " + type);
    }

    /**
     * Close and error events are ignored, and frames stays shared across sockets. A redialled
     * connection therefore feeds the same queue.
     */
    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
    @Override public void onError(WebSocket conn, Exception ex) {}
}
