package link.madsi.core.ws;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import link.madsi.core.MadsiCore;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * One bot connection. Socket callbacks are handed to the core.
 *
 * <p>A bot counts as "connected" only once it has authenticated; events are only sent
 * after that.
 */
public class MadsiWSClient extends WebSocketClient {

    private final MadsiCore core;
    /**
     * Volatile because it is written by socket callbacks (reset in onClose) and read by threads
     * calling sendEvent.
     */
    private volatile boolean authenticated;
    private volatile boolean authSent;

    /** The capabilities this bot reported supporting. */
    private final Set<String> botCapabilities = new HashSet<>();

    /** The protocol version the bot reported. */
    private int botProtocolVersion = 1;

    private Runnable onDisconnect;

    public MadsiWSClient(URI uri, MadsiCore core) {
        // No extensions are offered, and the library rejects incoming frames over MAX_FRAME_BYTES
        // (4 * 1024 * 1024 = 4,194,304 bytes).
        super(uri, new Draft_6455(List.of(), MAX_FRAME_BYTES));
        this.core = core;
        // Daemon threads, so an open connection never keeps the JVM from exiting.
        setDaemon(true);
    }

    /** Largest frame accepted on this socket. */
    private static final int MAX_FRAME_BYTES = 4 * 1024 * 1024;

    /** Sets a callback that runs after the socket has closed. */
    public void setOnDisconnect(Runnable onDisconnect) {
        this.onDisconnect = onDisconnect;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean hasSentAuth() {
        return authSent;
    }

    public void markAuthSent() {
        authSent = true;
    }

    public boolean botSupports(String capability) {
        return botCapabilities.contains(capability);
    }

    public void setBotCapabilities(Collection<String> capabilities) {
        // Replaces rather than merges; null leaves no capabilities, so botSupports is then false
        // for everything.
        botCapabilities.clear();
        if (capabilities != null) {
            botCapabilities.addAll(capabilities);
        }
    }

    public int getBotProtocolVersion() {
        return botProtocolVersion;
    }

    public void setBotProtocolVersion(int botProtocolVersion) {
        this.botProtocolVersion = botProtocolVersion;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        core.onSocketOpen(this);
    }

    @Override
    public void onMessage(String message) {
        core.handleMessage(this, message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Cleared before the core is told, so sendEvent already refuses during close handling and
        // a reconnect must authenticate again.
        authenticated = false;
        core.onSocketClose(this, code, reason);
        // Runs only after the core has handled the close.
        if (onDisconnect != null) {
            onDisconnect.run();
        }
    }

    @Override
    public void onError(Exception e) {
        core.onSocketError(e);
    }

    /** Sends a message only if the socket is actually open. */
    public boolean sendJson(JsonObject json) {
        if (!isOpen()) {
            return false;
        }

        try {
            send(json.toString());
            return true;
        } catch (WebsocketNotConnectedException ignored) {
            // The socket dropped between the isOpen() check and the send.
            return false;
        }
    }

    /** Emits an EVENT envelope ({@code op: 8}); nothing is sent before authentication. */
    public boolean sendEvent(String type, JsonObject data) {
        // Callers get the same false here as for a closed socket.
        if (!authenticated) {
            return false;
        }

        JsonObject event = new JsonObject();
        event.addProperty("op", Opcodes.EVENT);
        event.addProperty("t", type);
        event.add("d", data);
        return sendJson(event);
    }
}
