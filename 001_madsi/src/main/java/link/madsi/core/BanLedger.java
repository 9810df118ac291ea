package link.madsi.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ledger of bans Madsi placed, kept in {@code config/madsi-bans.json}, together with any
 * known ban a Madsi ban replaced.
 */
public final class BanLedger {
    /**
     * Resolved against the server directory, not the working directory.
     */
    public static final String REL = "config/madsi-bans.json";
    private static final Logger LOGGER = LoggerFactory.getLogger("madsi");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;

    /** A ban a Madsi ban replaced: its reason, source, creation and expiry, so it can be restored. */
    public record Replaced(String reason, String source, long createdMs, long expiresMs) {}

    // name (lowercase) → when Madsi's ban went in; replaced: the known ban it took over from.
    private final Map<String, Long> bans = new TreeMap<>();
    /**
     * Same keys as bans. save() writes only names in bans, so an entry here without a ban never
     * reaches disk.
     */
    private final Map<String, Replaced> replaced = new HashMap<>();

    private BanLedger(Path file) {
        this.file = file;
    }

    /** True when {@code existingExpires} is set and {@code newExpiresMs} is absent or later than it. */
    public static boolean supersedes(Date existingExpires, Long newExpiresMs) {
        // Example: an existing expiry of 1,000 with a new one of 2,000 gives true; 500 or 1,000 gives false.
        return existingExpires != null && (newExpiresMs == null || newExpiresMs > existingExpires.getTime());
    }

    /**
     * Loads the ledger. Without a file, every name already on the ban list counts as Madsi's
     * (stamped 0), unless a player named Madsi is known; the result is written at once.
     *
     * <p>An unreadable file is copied aside and the ledger rebuilt the same way.</p>
     */
    public static BanLedger load(Path serverDir, java.util.function.Supplier<Collection<String>> bannedNames) {
        Path path = serverDir.resolve(REL);
        if (Files.exists(path)) {
            try {
                com.google.gson.JsonElement parsed = JsonParser.parseString(Files.readString(path));
                if (parsed.isJsonObject()) {
                    BanLedger ledger = new BanLedger(path);
                    // Any malformed entry throws, and the whole load falls through to the rebuild
                    // below.
                    for (Map.Entry<String, com.google.gson.JsonElement> e : parsed.getAsJsonObject().entrySet()) ledger.read(e);
                    // Drop entries whose ban is no longer on the ban list.
                    java.util.Set<String> standing = new java.util.HashSet<>();
                    for (String banned : bannedNames.get()) standing.add(key(banned));
                    // retainAll is true only when something was dropped, so the file is rewritten
                    // only then, with replaced records trimmed to match.
                    if (ledger.bans.keySet().retainAll(standing)) { ledger.replaced.keySet().retainAll(standing); ledger.save(); }
                    return ledger;
                }
                LOGGER.error("[Madsi] {} is empty, rebuilding it from the ban list", path);
            } catch (IOException | RuntimeException broken) {
                LOGGER.error("[Madsi] Couldn't read {}, rebuilding it from the ban list", path, broken);
            }
            // The timestamp suffix keeps copies from earlier failures. Files.copy without
            // REPLACE_EXISTING fails on an existing target.
            Path corruptCopy = path.resolveSibling(path.getFileName() + ".corrupt-" + System.currentTimeMillis());
            try {
                Files.copy(path, corruptCopy);
                LOGGER.error("[Madsi] The unreadable ledger is kept as {}", corruptCopy);
            } catch (IOException copy) {
                LOGGER.error("[Madsi] Couldn't keep a copy of {}", path, copy);
            }
        }
        // Reached when the file is absent, holds no JSON object, or failed to read. In the last
        // two cases the save below writes over it.
        BanLedger ledger = new BanLedger(path);
        // When a player named Madsi is known, existing bans stay the server's own.
        if (playerNamedMadsi(serverDir)) {
            LOGGER.warn("[Madsi] A player named Madsi is known here, so bans from before {} existed stay the server's own: lift them by hand", REL);
        } else {
            // Stamp 0 marks bans taken over from the existing list rather than a real placement
            // time.
            for (String banned : bannedNames.get()) ledger.bans.put(key(banned), 0L);
        }
        ledger.save();
        return ledger;
    }

    private void read(Map.Entry<String, com.google.gson.JsonElement> e) {
        String name = key(e.getKey());
        if (!e.getValue().isJsonObject()) { // plain ownership: a bare stamp
            bans.put(name, e.getValue().getAsLong());
            return;
        }
        com.google.gson.JsonObject object = e.getValue().getAsJsonObject();
        // The object form needs "at" and a "replaced" object with "created" and "expires"; a
        // missing one throws and the ledger is rebuilt.
        bans.put(name, object.get("at").getAsLong());
        com.google.gson.JsonObject covered = object.getAsJsonObject("replaced");
        replaced.put(name, new Replaced(
                covered.has("reason") ? covered.get("reason").getAsString() : null,
                covered.has("source") ? covered.get("source").getAsString() : null,
                covered.get("created").getAsLong(), covered.get("expires").getAsLong()));
    }

    /**
     * Whether {@code ops.json} or {@code usercache.json} lists a player named Madsi. An unreadable
     * {@code ops.json} counts as yes; an unreadable {@code usercache.json} is skipped with a warning.
     */
    static boolean playerNamedMadsi(Path serverDir) {
        // ops.json comes first, so an unreadable ops.json returns yes before usercache.json is
        // read.
        for (String fileName : new String[] { "ops.json", "usercache.json" }) {
            Path listFile = serverDir.resolve(fileName);
            if (!Files.exists(listFile)) continue;
            try {
                com.google.gson.JsonElement parsed = JsonParser.parseString(Files.readString(listFile));
                if (!parsed.isJsonArray()) continue;
                for (com.google.gson.JsonElement entry : parsed.getAsJsonArray()) {
                    // Names are compared without regard to case.
                    if (entry.isJsonObject() && entry.getAsJsonObject().has("name")
                            && "Madsi".equalsIgnoreCase(entry.getAsJsonObject().get("name").getAsString())) return true;
                }
            } catch (IOException | RuntimeException broken) {
                // Counting an unreadable ops.json as yes leaves existing bans as the server's own
                // instead of Madsi's.
                if (fileName.equals("ops.json")) return true;
                LOGGER.warn("[Madsi] Couldn't read {}, checking ops.json alone for a player named Madsi", listFile);
            }
        }
        return false;
    }

    /**
     * Locale.ROOT keeps keys the same whatever the default locale, which can change how letters
     * like "I" lowercase.
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** Whether the ledger holds a ban Madsi placed for {@code name}. */
    public synchronized boolean owns(String name) {
        return bans.containsKey(key(name));
    }

    /** Records a ban just placed, plus any known ban it replaced. */
    public synchronized void add(String name, Replaced replaced) {
        // A repeat ban overwrites the earlier stamp.
        bans.put(key(name), System.currentTimeMillis());
        // A null argument leaves any earlier replaced record for this name in place.
        if (replaced != null) this.replaced.put(key(name), replaced);
        save();
    }

    /** The known ban a Madsi ban replaced; null for a fresh ban. */
    public synchronized Replaced replaced(String name) {
        return replaced.get(key(name));
    }

    /** Drops ownership and the replaced record. False when nothing was owned. */
    public synchronized boolean remove(String name) {
        // Removed even when nothing is owned. The file is saved only when ownership changed.
        replaced.remove(key(name));
        if (bans.remove(key(name)) == null) return false;
        save();
        return true;
    }

    private void save() {
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        bans.forEach((name, at) -> {
            Replaced covered = replaced.get(name);
            // This matches read(): a number alone is plain ownership, and an object carries a
            // replaced ban.
            if (covered == null) { out.addProperty(name, at); return; } // plain ownership stays a bare stamp
            var entry = new com.google.gson.JsonObject();
            entry.addProperty("at", at);
            var rep = new com.google.gson.JsonObject();
            rep.addProperty("reason", covered.reason());
            rep.addProperty("source", covered.source());
            rep.addProperty("created", covered.createdMs());
            rep.addProperty("expires", covered.expiresMs());
            entry.add("replaced", rep);
            out.add(name, entry);
        });
        try {
            link.madsi.core.util.FileReplace.write(file, GSON.toJson(out).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Only logged; memory keeps the change and the next save writes it again.
            LOGGER.error("[Madsi] Couldn't save {}", file, e);
        }
    }
}
