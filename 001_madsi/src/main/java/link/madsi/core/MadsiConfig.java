package link.madsi.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The on-disk Madsi configuration: one flat JSON file holding the site token, the gateway URL,
 * the stats interval, the update switches and the allow switches.
 */
public class MadsiConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("madsi");
    /**
     * Relative, so it resolves against the working directory.
     */
    private static final Path CONFIG_PATH = Path.of("config", "madsi.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The site token; empty until enrolled. */
    private String token = "";

    /** The gateway WebSocket URL. */
    private String wsUrl = "wss://gateway.example";
    /** Seconds between stats pushes; the dashboard may change it (see applyDashboard). */
    private int statsPushIntervalSeconds = 10;
    /**
     * Gson reads and writes these fields by name. The field names are the JSON keys and the names
     * passed to write(), so renaming one orphans the existing value on disk.
     */
    private boolean checkForUpdates = true;
    private boolean autoUpdate = false;
    private boolean allowModInstall = true;
    private boolean allowConfigEdit = true;
    private boolean allowWorldManage = true;
    private boolean allowConsole = true;

    /** Where the config was read from and is saved to; never serialized. */
    private transient Path path = CONFIG_PATH;

    /** Loads {@code config/madsi.json}, creating it with defaults on first run. */
    public static MadsiConfig load() {
        return load(CONFIG_PATH);
    }

    static MadsiConfig load(Path path) {
        if (!Files.exists(path)) {
            MadsiConfig defaults = new MadsiConfig();
            defaults.path = path;
            // The keys are taken from Gson's own tree of the defaults, so every serialized field
            // is written and the transient path is not.
            defaults.write(GSON.toJsonTree(defaults).getAsJsonObject().keySet().toArray(String[]::new));
            LOGGER.info("[Madsi] Created default config at {}", path);
            return defaults;
        }
        // A file that can't be read or parsed is never written over with defaults: the allow
        // switches go off and the token and gateway URL are salvaged where possible.
        String raw;
        try {
            raw = Files.readString(path);
        } catch (IOException e) {
            LOGGER.error("[Madsi] Couldn't read {}, starting with its switches off", path, e);
            // With no text to salvage, the token stays empty and the gateway URL stays at its
            // default.
            return locked(path, "");
        }
        try {
            // Gson builds the object through its no-argument constructor, so keys missing from the
            // file keep their field defaults; allow switches default to on.
            MadsiConfig config = raw.isBlank() ? null : GSON.fromJson(raw, MadsiConfig.class);
            // Thrown so that an empty file takes the same locked path as unparseable text.
            if (config == null) throw new IllegalStateException("empty");
            config.path = path;
            LOGGER.info("[Madsi] Config loaded from {}", path);
            // An explicit null token reads as not enrolled.
            if (config.token == null) config.token = "";
            // A missing or blank gateway URL falls back to the default.
            if (config.wsUrl == null || config.wsUrl.isBlank()) config.wsUrl = "wss://gateway.example";
            return config;
        } catch (RuntimeException broken) {
            LOGGER.error("[Madsi] Couldn't parse {}; starting with its switches off until it is fixed", path, broken);
            return locked(path, raw);
        }
    }

    /**
     * The stand-in for a config that could not be read or parsed: every allow switch off, with the
     * token and gateway URL salvaged from the raw text where possible.
     */
    private static MadsiConfig locked(Path path, String raw) {
        MadsiConfig salvaged = new MadsiConfig();
        salvaged.path = path;
        salvaged.allowModInstall = false;
        salvaged.allowConfigEdit = false;
        salvaged.allowWorldManage = false;
        salvaged.allowConsole = false;
        java.util.regex.Matcher token = salvage("token").matcher(raw);
        // The token is taken even when it is an empty string.
        if (token.find()) salvaged.token = token.group(1);
        java.util.regex.Matcher wsUrl = salvage("wsUrl").matcher(raw);
        // A blank salvaged URL is ignored, so the default stays.
        if (wsUrl.find() && !wsUrl.group(1).isBlank()) salvaged.wsUrl = wsUrl.group(1);
        return salvaged;
    }

    /** Matches a plain string value for {@code key}; values with quotes or escapes are not salvaged. */
    private static java.util.regex.Pattern salvage(String key) {
        // Example: "token": "abc" yields abc. The first such pair in the text wins.
        return java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"\\\\]*)\"");
    }

    /** Writes the token into the file, and only the token, leaving the other keys as they are. */
    public boolean saveToken() {
        return write("token");
    }

    /**
     * Writes the named keys from memory onto the file's existing object, keeping its other keys.
     * A missing file is started fresh. Returns whether the keys reached disk.
     */
    private synchronized boolean write(String... keys) {
        // Shares the monitor with applyDashboard(), so field reads and file writes don't
        // interleave.
        try {
            com.google.gson.JsonObject root = new com.google.gson.JsonObject();
            if (Files.exists(path)) {
                com.google.gson.JsonElement parsed = com.google.gson.JsonParser.parseString(Files.readString(path));
                // An existing file that isn't a JSON object makes the save fail and is left
                // untouched. This keeps a locked config from writing over the broken file.
                if (!parsed.isJsonObject()) throw new com.google.gson.JsonParseException("not an object");
                root = parsed.getAsJsonObject();
            }
            com.google.gson.JsonObject current = GSON.toJsonTree(this).getAsJsonObject();
            for (String key : keys) root.add(key, current.get(key));
            // The file is created owner-only where POSIX permissions are supported.
            link.madsi.core.util.FileReplace.write(path, GSON.toJson(root).getBytes(java.nio.charset.StandardCharsets.UTF_8), target -> {
                try {
                    // Java throws UnsupportedOperationException when the file system has no POSIX
                    // permissions; it is ignored, so the callback then creates nothing.
                    Files.createFile(target, java.nio.file.attribute.PosixFilePermissions.asFileAttribute(
                            java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")));
                } catch (UnsupportedOperationException ignored) {
                }
            });
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("[Madsi] Couldn't save {} to {}; fix the file so it parses", String.join(", ", keys), path, e);
            return false;
        }
    }

    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }

    /** The HTTPS origin of the gateway URL's authority. */
    public java.net.URI gatewayOrigin() {
        return java.net.URI.create("https://" + java.net.URI.create(getWsUrl()).getRawAuthority() + "/");
    }

    public String getWsUrl() { return wsUrl; }

    /** The stats push period in seconds; 10 when the configured value isn't positive. */
    public int getStatsPushIntervalSeconds() { return statsPushIntervalSeconds > 0 ? statsPushIntervalSeconds : 10; }

    public boolean isCheckForUpdates() { return checkForUpdates; }

    public boolean isAutoUpdate() { return autoUpdate; }

    public boolean isAllowModInstall() { return allowModInstall; }

    /**
     * Applies settings pushed from the dashboard and saves what changed: the stats interval
     * (5..300 s) and the two update switches. The allow switches are never set this way.
     * Returns whether anything changed.
     */
    public synchronized boolean applyDashboard(Integer statsPushIntervalSeconds, Boolean checkForUpdates, Boolean autoUpdate) {
        boolean changed = false;
        // Values outside 5..300 are ignored, not clamped. For example, 2 is ignored and 300 is
        // taken.
        if (statsPushIntervalSeconds != null && statsPushIntervalSeconds >= 5 && statsPushIntervalSeconds <= 300
                && statsPushIntervalSeconds != this.statsPushIntervalSeconds) {
            this.statsPushIntervalSeconds = statsPushIntervalSeconds;
            changed = true;
        }
        if (checkForUpdates != null && checkForUpdates != this.checkForUpdates) {
            this.checkForUpdates = checkForUpdates;
            changed = true;
        }
        if (autoUpdate != null && autoUpdate != this.autoUpdate) {
            this.autoUpdate = autoUpdate;
            changed = true;
        }
        // Only these three keys are written, so the token and allow switches on disk stay as they
        // are. The return value stays true even if the write fails.
        if (changed && write("statsPushIntervalSeconds", "checkForUpdates", "autoUpdate")) LOGGER.info("[Madsi] Settings from the dashboard saved to {}", path);
        return changed;
    }

    public boolean isAllowConfigEdit() { return allowConfigEdit; }

    public boolean isAllowWorldManage() { return allowWorldManage; }

    public boolean isAllowConsole() { return allowConsole; }
}
