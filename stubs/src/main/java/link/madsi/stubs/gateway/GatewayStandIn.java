package link.madsi.stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * Stand-in for the dashboard gateway (the hosted service the mod's {@code wsUrl} points at), for
 * runs on one machine. On one TLS port on 127.0.0.1 it serves the WebSocket protocol of the
 * project notes (HELLO, AUTHENTICATE, AUTH_OK / AUTH_FAIL + close 4001, HEARTBEAT_ACK) and, on the
 * same origin, {@code PUT /transfer/<id>} (stores the body) and {@code GET /transfer/<id>} (serves
 * it). Every frame received is printed as one JSON line on stdout; each JSON line typed on stdin
 * goes to the authenticated mod, with an {@code id} added where it has none; {@code stop} ends it.
 * Notes go to stderr.
 *
 * <p>Arguments: {@code --keystore <p12> --password <pw> --token <token> [--port 8443]
 * [--heartbeat-ms 30000] [--caps a,b,c | --caps @file]}.
 */
public final class GatewayStandIn {

    // Opcodes the mod's code fixes (core/ws/Opcodes).
    static final int HELLO = 0, AUTHENTICATE = 1, AUTH_OK = 2, AUTH_FAIL = 3, HEARTBEAT = 4,
            HEARTBEAT_ACK = 5;

    /** What the bot answers by default: the mod's own feature set plus the bot-only ones it asks about. */
    static final String DEFAULT_CAPS = "stats_push,chat,events,console,moderation,tag_sync,rank_sync,"
            + "team_sync,command_alerts,whisper,whisper_toggle,statistics,account_link,mod_install,"
            + "mod_manage,mod_lifecycle,stats_delta,mod_icon,config_read,config_write,config_schema,"
            + "world,world_options,worlds,world_runtimes,world_change,modpack,hide_bots";

    private final String token;
    private final int heartbeatMs;
    private final JsonArray capabilities = new JsonArray();
    private final Path store;
    private final AtomicLong nextId = new AtomicLong(1);
    /** The socket that last authenticated; stdin lines go to it. */
    private volatile Session current;

    GatewayStandIn(String token, int heartbeatMs, String caps, Path store) {
        this.token = token;
        this.heartbeatMs = heartbeatMs;
        for (String cap : caps.split("[,\\s]+")) {
            if (!cap.isEmpty()) capabilities.add(cap);
        }
        this.store = store;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        if (!opts.containsKey("--keystore") || !opts.containsKey("--password") || !opts.containsKey("--token")) {
            System.err.println("usage: --keystore <p12> --password <pw> --token <token> [--port 8443]"
                    + " [--heartbeat-ms 30000] [--caps a,b,c | --caps @file]");
            System.exit(2);
        }
        String caps = opts.getOrDefault("--caps", DEFAULT_CAPS);
        if (caps.startsWith("@")) caps = Files.readString(Path.of(caps.substring(1)));
        int heartbeatMs = Integer.parseInt(opts.getOrDefault("--heartbeat-ms", "30000"));
        GatewayStandIn gateway = new GatewayStandIn(opts.get("--token"), heartbeatMs, caps,
                Files.createTempDirectory("gateway-transfers"));

        Server server = new Server();
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(opts.get("--keystore"));
        tls.setKeyStorePassword(opts.get("--password"));
        tls.setKeyStoreType("PKCS12");
        ServerConnector connector = new ServerConnector(server, tls);
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.parseInt(opts.getOrDefault("--port", "8443")));
        server.addConnector(connector);

        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> {
            // Three missed heartbeats end a socket; frames as large as the mod itself accepts.
            container.setIdleTimeout(Duration.ofMillis(3L * heartbeatMs));
            container.setMaxTextMessageSize(4 * 1024 * 1024);
            container.addMapping("/", (request, response, callback) -> gateway.new Socket());
        });
        ws.setHandler(gateway.new Transfers());
        server.setHandler(ws);
        server.start();
        System.err.println("gateway stand-in on wss://localhost:" + connector.getLocalPort()
                + "/ (transfers kept in " + gateway.store + ")");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            if (!line.isBlank()) gateway.type(line.strip());
        }
        if (line == null) {
            // No more input (e.g. started with </dev/null): keep serving until killed.
            server.join();
        }
        server.stop();
    }

    /** Sends one typed JSON line to the authenticated mod. */
    void type(String line) {
        JsonObject frame;
        try {
            frame = JsonParser.parseString(line).getAsJsonObject();
        } catch (RuntimeException e) {
            System.err.println("not a JSON object, not sent: " + line);
            return;
        }
        if (!frame.has("id")) frame.addProperty("id", "gw-" + nextId.getAndIncrement());
        Session session = current;
        if (session == null || !session.isOpen()) {
            System.err.println("no authenticated mod, not sent: " + frame);
            return;
        }
        session.sendText(frame.toString(), org.eclipse.jetty.websocket.api.Callback.NOOP);
    }

    static JsonObject frame(int op, JsonObject d) {
        JsonObject frame = new JsonObject();
        frame.addProperty("op", op);
        frame.add("d", d);
        return frame;
    }

    /** One mod connection (public: Jetty calls its methods through method handles). */
    public final class Socket implements Session.Listener.AutoDemanding {
        private Session session;

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
            System.err.println("open from " + session.getRemoteSocketAddress());
            JsonObject d = new JsonObject();
            d.addProperty("heartbeatIntervalMs", heartbeatMs);
            send(frame(HELLO, d));
        }

        @Override
        public void onWebSocketText(String message) {
            JsonObject frame;
            try {
                frame = JsonParser.parseString(message).getAsJsonObject();
            } catch (RuntimeException e) {
                System.err.println("frame that is no JSON object: " + message);
                return;
            }
            System.out.println(frame);
            JsonElement op = frame.get("op");
            int code = op != null && op.isJsonPrimitive() ? op.getAsInt() : -1;
            if (code == HEARTBEAT) {
                send(frame(HEARTBEAT_ACK, new JsonObject()));
            } else if (code == AUTHENTICATE) {
                JsonElement d = frame.get("d");
                JsonElement given = d != null && d.isJsonObject() ? d.getAsJsonObject().get("token") : null;
                if (given != null && given.isJsonPrimitive() && token.equals(given.getAsString())) {
                    JsonObject ok = new JsonObject();
                    ok.add("capabilities", capabilities);
                    ok.addProperty("protocolVersion", 1);
                    send(frame(AUTH_OK, ok));
                    current = session;
                    System.err.println("authenticated");
                } else {
                    JsonObject fail = new JsonObject();
                    fail.addProperty("reason", "invalid token");
                    send(frame(AUTH_FAIL, fail));
                    session.close(4001, "invalid token", org.eclipse.jetty.websocket.api.Callback.NOOP);
                }
            }
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            System.err.println("socket error: " + cause);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            System.err.println("closed " + statusCode + " " + reason);
        }

        private void send(JsonObject frame) {
            session.sendText(frame.toString(), org.eclipse.jetty.websocket.api.Callback.NOOP);
        }
    }

    /** {@code PUT /transfer/<id>} keeps the body in a file, {@code GET} serves it back. */
    final class Transfers extends Handler.Abstract {
        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            String path = Request.getPathInContext(request);
            if (!path.matches("/transfer/[A-Za-z0-9._-]+") || path.contains("..")) return false;
            Path file = store.resolve(path.substring("/transfer/".length()));
            if (request.getMethod().equals("PUT")) {
                // Stored under a temporary name first, so a body cut short is never served.
                Path part = Files.createTempFile(store, "put", ".part");
                try (InputStream body = Content.Source.asInputStream(request)) {
                    Files.copy(body, part, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    Files.deleteIfExists(part);
                    System.err.println("PUT " + path + " failed: " + e);
                    Response.writeError(request, response, callback, 400);
                    return true;
                }
                System.err.println("PUT " + path + ": " + Files.size(file) + " bytes");
                response.setStatus(200);
                callback.succeeded();
            } else if (request.getMethod().equals("GET") && Files.isRegularFile(file)) {
                System.err.println("GET " + path + ": " + Files.size(file) + " bytes");
                response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/octet-stream");
                response.getHeaders().put(HttpHeader.CONTENT_LENGTH, Files.size(file));
                try (OutputStream out = Content.Sink.asOutputStream(response)) {
                    Files.copy(file, out);
                }
                callback.succeeded();
            } else {
                Response.writeError(request, response, callback, request.getMethod().equals("GET") ? 404 : 405);
            }
            return true;
        }
    }
}
