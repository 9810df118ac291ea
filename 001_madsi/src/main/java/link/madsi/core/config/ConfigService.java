package link.madsi.core.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import link.madsi.core.util.FileReplace;

/**
 * Config files feature: listing, redacted reading, full-text uploads, line patches
 * and schema edits of the files under the config roots.
 *
 * <p>Ids are salted SHA-256 hashes of the file path; the salt is random per process.
 */
public final class ConfigService {

    /**
     * The limit on uploads in progress at once; a new upload beyond it gets "busy".
     */
    static final int MAX_UPLOADS = 8;
    /**
     * An upload untouched for 120 s is dropped on the next write call.
     */
    static final long UPLOAD_TTL_MS = 120_000;
    static final int APPLIED_KEPT = 64;

    /** Hands config files to their owners' schema-based settings editors. */
    public interface Loader {
        /** No-op loader: no owners, no schemas. */
        Loader NONE = new Loader() {};

        /** Files that have a settings schema, mapped to their owner. */
        default Map<Path, String> owners() {
            return Map.of();
        }

        /** Files documented by an owner without a schema, mapped to that owner. */
        default Map<Path, String> documented() {
            return Map.of();
        }

        /** The settings schema of a file, or null when it has none. */
        default JsonObject schema(Path file) {
            return null;
        }

        /**
         * Applies a settings patch, or only validates it when {@code dryRun}; null when
         * the file is not supported.
         */
        default JsonObject apply(Path file, JsonArray changes, boolean dryRun) {
            return null;
        }

        /** True when the server has no players. */
        default boolean serverEmpty() {
            return false;
        }
    }

    /** Runs a task on the server thread and returns its result. */
    public interface ServerThread {
        JsonObject call(Supplier<JsonObject> task);
    }

    /**
     * `fileSha` is the sha256 of the file's raw bytes when held. `since` is in epoch ms.
     */
    private record Held(String rel, JsonArray changes, String fileSha, long since) {
    }

    private final Supplier<List<ConfigRoot>> roots;
    private final DenySet deny;
    private final Loader loader;
    private final ServerThread serverThread;
    private final ConfigWriter.Validator validator;
    private final BooleanSupplier writable;
    /** Random per process, so ids only stay stable within one process lifetime. */
    private final String salt = HexFormat.of().formatHex(new SecureRandom().generateSeed(16));
    /**
     * Validated patches held until the server is empty, at most one per file; the
     * file's sha guards against a patch made against a version that changed meanwhile.
     */
    private final Map<Path, Held> held = new java.util.concurrent.ConcurrentHashMap<>();
    /** Persisted held patches: JSON {@code [{file,rel,changes,fileSha256,since}]}. */
    private final Path heldFile;
    /** The last outcome of each file's held patch, reported by {@code list}. */
    private final Map<Path, JsonObject> heldOutcomes = new HashMap<>();

    private volatile Map<String, ConfigScan.Entry> byId = Map.of();
    private final Map<String, Upload> uploads = new HashMap<>();
    /**
     * Access order makes a replayed writeId count as recent. Past 64 ids the least recently used
     * is evicted, and its writeId is then handled as new.
     */
    private final Map<String, JsonObject> applied =
            new java.util.LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, JsonObject> e) {
                    return size() > APPLIED_KEPT;
                }
            };

    /**
     * Guarded by the `write` lock. `bytes` counts UTF-8 bytes; `text` length is the expected next
     * offset.
     */
    private static final class Upload {
        final String id;
        final String baseSha;
        final StringBuilder text = new StringBuilder();
        long bytes;
        long touched = System.currentTimeMillis();

        Upload(String id, String baseSha) {
            this.id = id;
            this.baseSha = baseSha;
        }
    }

    /** No schema loader; writes always allowed. */
    public ConfigService(Supplier<List<ConfigRoot>> listRoots, Path gameDir, ConfigWriter.Validator validator) {
        this(listRoots, gameDir, validator, () -> true);
    }

    /** Writes allowed only while the predicate holds. */
    public ConfigService(Supplier<List<ConfigRoot>> listRoots, Path gameDir, ConfigWriter.Validator validator,
                         BooleanSupplier writable) {
        // `Supplier::get` as the dispatcher runs every task directly on the calling thread.
        this(listRoots, gameDir, validator, Loader.NONE, Supplier::get, writable);
    }

    /** With a schema loader and the server-thread dispatcher; writes always allowed. */
    public ConfigService(Supplier<List<ConfigRoot>> listRoots, Path gameDir, ConfigWriter.Validator validator,
                         Loader loader, ServerThread serverThread) {
        this(listRoots, gameDir, validator, loader, serverThread, () -> true);
    }

    private ConfigService(Supplier<List<ConfigRoot>> listRoots, Path gameDir, ConfigWriter.Validator validator,
                          Loader loader, ServerThread serverThread, BooleanSupplier writable) {
        this.writable = writable;
        this.roots = listRoots;
        this.loader = loader;
        this.serverThread = serverThread;
        this.validator = validator;
        this.deny = new DenySet(gameDir);
        // Backups and held patches live in a `.madsi` folder under the game directory.
        Path state = gameDir.toAbsolutePath().normalize().resolve(".madsi");
        this.writer = new ConfigWriter(deny, validator, state.resolve("config-backups"));
        this.heldFile = state.resolve("config-held.json");
    }

    private final ConfigWriter writer;

    private String idOf(Path file) {
        // The first 24 hex chars keep 96 bits of the hash.
        return ConfigText.sha256((salt + file.toString()).getBytes(StandardCharsets.UTF_8))
                .substring(0, 24);
    }

    public JsonObject list() {
        List<ConfigRoot> rootList = roots.get();
        // id -> entry, used by the requests that follow this listing.
        Map<String, ConfigScan.Entry> idMap = new HashMap<>();
        Map<Path, String> owned = loader.owners();
        Map<Path, String> documented = loader.documented();
        JsonArray files = new JsonArray();
        ConfigScan.Result result = ConfigScan.scan(rootList, deny);
        for (ConfigScan.Entry entry : result.entries()) {
            String id = idOf(entry.file());
            idMap.put(id, entry);
            JsonObject entryJson = new JsonObject();
            entryJson.addProperty("id", id);
            String owner = entry.root().owner() != null ? entry.root().owner()
                    : owned.getOrDefault(entry.file(), documented.get(entry.file()));
            if (owner != null) entryJson.addProperty("owner", owner);
            // A file with a schema is marked as such; otherwise a documented one as docs.
            if (owned.containsKey(entry.file())) entryJson.addProperty("schema", true);
            else if (documented.containsKey(entry.file())) entryJson.addProperty("docs", true);
            // `heldOutcomes` is a plain HashMap changed only in synchronized methods, so it is
            // read under the same lock.
            synchronized (this) {
                // A held patch is listed by its paths only; its values never leave.
                Held heldPatch = held.get(entry.file());
                if (heldPatch != null) {
                    JsonObject h = new JsonObject();
                    h.addProperty("since", heldPatch.since());
                    JsonArray hc = new JsonArray();
                    for (com.google.gson.JsonElement ch : heldPatch.changes()) {
                        JsonObject red = new JsonObject();
                        red.add("path", ch.getAsJsonObject().get("path"));
                        red.add("value", com.google.gson.JsonNull.INSTANCE);
                        hc.add(red);
                    }
                    h.add("changes", hc);
                    entryJson.add("held", h);
                }
                JsonObject lastOutcome = heldOutcomes.get(entry.file());
                if (lastOutcome != null) entryJson.add("heldOutcome", lastOutcome);
            }
            entryJson.addProperty("root", entry.root().label());
            entryJson.addProperty("path", entry.rel());
            entryJson.addProperty("format", entry.format());
            entryJson.addProperty("sizeBytes", entry.size());
            entryJson.addProperty("mtimeMs", entry.mtime());
            if (entry.reason() != null) entryJson.addProperty("readOnly", entry.reason());
            if (entry.root().tier1()) entryJson.addProperty("tier", 1);
            files.add(entryJson);
        }
        // The map is replaced whole after each listing. Ids from earlier listings stop resolving
        // to files that are no longer scanned. `volatile` lets the unsynchronized `read` and
        // `schema` see the new map.
        byId = idMap;
        JsonArray rootArray = new JsonArray();
        for (ConfigRoot root : rootList) {
            JsonObject r = new JsonObject();
            r.addProperty("label", root.label());
            if (root.owner() != null) r.addProperty("owner", root.owner());
            rootArray.add(r);
        }
        JsonObject response = new JsonObject();
        response.addProperty("type", "config_list");
        response.add("roots", rootArray);
        response.add("files", files);
        response.addProperty("truncated", result.truncated());
        return response;
    }

    /** One redacted window of a file (offsets index the redacted text). */
    public JsonObject read(JsonObject request, int maxChunk) {
        JsonObject response = new JsonObject();
        response.addProperty("type", "config_read");
        String id = str(request, "id");
        response.addProperty("id", id);
        ConfigScan.Entry entry = id == null ? null : byId.get(id);
        if (entry == null) return error(response, "not_found");
        if (entry.reason() != null) return error(response, entry.reason());

        final ConfigText decoded;
        try {
            byte[] raw = java.nio.file.Files.readAllBytes(entry.file());
            // The limit applies to the raw bytes, before decoding and redaction.
            if (raw.length > ConfigScan.MAX_BYTES) return error(response, "too_large");
            decoded = ConfigText.decode(raw);
        } catch (IOException e) {
            return error(response, "io");
        }

        // Redact before windowing, so offsets and `total` refer to the redacted text.
        ConfigRedactor.Result redacted = ConfigRedactor.redact(decoded.text(), entry.format());
        String text = redacted.text();
        // The offset is clamped into [0, length]. A past-the-end offset yields an empty chunk with
        // `eof` true.
        int offset = request.has("offset") ? request.get("offset").getAsInt() : 0;
        offset = Math.max(0, Math.min(text.length(), offset));
        int next = ConfigText.chunkEnd(text, offset, maxChunk);

        response.addProperty("offset", offset);
        response.addProperty("next", next);
        response.addProperty("total", text.length());
        response.addProperty("eof", next >= text.length());
        response.addProperty("chunk", text.substring(offset, next));
        // The tag covers the file as read, not the redacted text. Clients send it back as
        // baseSha256.
        response.addProperty("sha256", decoded.tag());
        response.addProperty("format", entry.format());
        response.addProperty("encoding", decoded.charset().name());
        response.addProperty("eol", decoded.eol().equals("\r\n") ? "crlf" : "lf");
        response.addProperty("redacted", redacted.redacted());
        response.addProperty("writable", validator.supports(entry.format())
                || ConfigWriter.BOT_CHECKED.contains(entry.format()));
        return response;
    }

    /** A chunked full-text upload; the chunk marked {@code eof} commits it. */
    public synchronized JsonObject write(JsonObject request) {
        JsonObject response = new JsonObject();
        // While writes are off even replays are refused, and the caller sees "busy".
        if (!writable.getAsBoolean()) return error(response, "busy");
        String writeId = str(request, "writeId");
        if (writeId == null || writeId.length() > 64) return error(response, "bad_request");
        // The replay check comes before any upload state is touched, so a retried final chunk
        // returns the cached outcome and never commits twice.
        JsonObject replay = applied.get(writeId);
        if (replay != null) return replay;
        long now = System.currentTimeMillis();
        // Expiry runs on every write call, so it also frees slots counted by MAX_UPLOADS.
        uploads.values().removeIf(u -> now - u.touched > UPLOAD_TTL_MS);
        Upload upload = uploads.get(writeId);
        int offset = request.has("offset") ? request.get("offset").getAsInt() : 0;
        String chunk = str(request, "chunk");
        if (chunk == null) return error(response, "bad_request");
        if (upload == null) {
            // A new upload must start at offset 0. `id` and baseSha256 are taken from this first
            // chunk only.
            if (offset != 0) return error(response, "bad_request");
            if (uploads.size() >= MAX_UPLOADS) return error(response, "busy");
            String id = str(request, "id");
            String baseSha = str(request, "baseSha256");
            if (id == null || baseSha == null) return error(response, "bad_request");
            upload = new Upload(id, baseSha);
            uploads.put(writeId, upload);
        }
        // The offset counts UTF-16 chars already received, not bytes, so a duplicate or
        // out-of-order chunk is refused while the upload stays open for the right one.
        if (offset != upload.text.length()) return error(response, "bad_request");
        // The cap counts UTF-8 bytes. For example, a chunk "é" moves the offset by 1 but adds 2
        // bytes. Going over 1 MiB (1024 × 1024 = 1048576) discards the whole upload.
        upload.bytes += chunk.getBytes(StandardCharsets.UTF_8).length;
        if (upload.bytes > ConfigScan.MAX_BYTES) {
            uploads.remove(writeId);
            return error(response, "too_large");
        }
        upload.text.append(chunk);
        upload.touched = now;
        boolean eof = request.has("eof") && request.get("eof").getAsBoolean();
        if (!eof) {
            response.addProperty("received", upload.text.length());
            return response;
        }
        // The upload is removed before committing, so a failed commit cannot be retried with the
        // same buffered text. Its outcome, error or not, is cached under the writeId.
        uploads.remove(writeId);
        JsonObject done = commit(upload, str(request, "checked"));
        applied.put(writeId, done);
        return done;
    }

    /**
     * The settings schema of a file, or {@code {error:"unsupported"}} when its loader
     * has none. Every value that looks like a secret ships as {@code <redacted>}.
     */
    public JsonObject schema(JsonObject request) {
        JsonObject response = new JsonObject();
        response.addProperty("type", "config_schema");
        String id = str(request, "id");
        response.addProperty("id", id);
        ConfigScan.Entry entry = id == null ? null : byId.get(id);
        if (entry == null) return error(response, "not_found");
        if (entry.reason() != null) return error(response, entry.reason());
        JsonObject schema = loader.schema(entry.file());
        if (schema == null) return error(response, "unsupported");
        // Secret values are overwritten in the object the loader returned, before anything is
        // sent.
        for (var element : schema.getAsJsonArray("entries")) {
            JsonObject entryJson = element.getAsJsonObject();
            if (!secret(entryJson)) continue;
            entryJson.addProperty("value", "<redacted>");
            entryJson.addProperty("redacted", true);
        }
        // The tag of the current file bytes, which `set` stale-checks against.
        try {
            response.addProperty("sha256", ConfigText.tag(java.nio.file.Files.readAllBytes(entry.file())));
        } catch (IOException e) {
            return error(response, "io");
        }
        response.add("schema", schema);
        return response;
    }

    /** Secret-shaped by key or by value. */
    private static boolean secret(JsonObject entry) {
        List<String> segs = new java.util.ArrayList<>();
        for (var seg : entry.getAsJsonArray("path")) segs.add(seg.getAsString());
        String dotted = String.join(".", segs);
        return secret(dotted, ConfigRedactor.isSecretKey(dotted), entry.get("value"));
    }

    private static boolean secret(String key, boolean keySecret, com.google.gson.JsonElement value) {
        // An array counts as secret when any element does. Objects and nulls never do.
        if (value.isJsonArray()) {
            for (var element : value.getAsJsonArray()) if (secret(key, keySecret, element)) return true;
            return false;
        }
        if (!value.isJsonPrimitive()) return false;
        // Under a secret-looking key, booleans and harmless values are not treated as secrets.
        if (keySecret && !value.getAsJsonPrimitive().isBoolean()
                && !ConfigRedactor.isHarmless(value.getAsString())) return true;
        return ConfigRedactor.looksLikeCredential(key, value.getAsString());
    }

    /**
     * A schema edit: validated by a dry run first, then applied on the server thread,
     * or with mode {@code when_empty} held until the server is empty.
     */
    public synchronized JsonObject set(JsonObject request) {
        JsonObject response = new JsonObject();
        if (!writable.getAsBoolean()) return error(response, "busy");
        String writeId = str(request, "writeId");
        if (writeId == null || writeId.length() > 64 || !request.has("changes")
                || !request.get("changes").isJsonArray()) return error(response, "bad_request");
        JsonObject replay = applied.get(writeId);
        if (replay != null) return replay;
        // A missing id becomes the string "null", which matches no hash id and ends as not_found.
        ConfigScan.Entry entry = byId.get(String.valueOf(str(request, "id")));
        if (entry == null) return error(response, "not_found");
        if (entry.reason() != null) return error(response, entry.reason());
        JsonObject probe = loader.schema(entry.file());
        // Schemas marked `overlay` are not editable here.
        if (probe == null || probe.has("overlay")) return error(response, "unsupported");
        JsonArray changes = request.getAsJsonArray("changes");
        // Changes to secret-looking entries are refused.
        for (var element : probe.getAsJsonArray("entries")) {
            JsonObject entryJson = element.getAsJsonObject();
            if (!secret(entryJson)) continue;
            for (var c : changes) {
                // Paths compare as whole JSON arrays, so a change must name exactly the secret
                // entry's segments to be refused.
                if (c.isJsonObject() && entryJson.get("path").equals(c.getAsJsonObject().get("path")))
                    return error(response, "redacted");
            }
        }

        String baseSha = str(request, "baseSha256");
        JsonObject out;
        try {
            byte[] before = java.nio.file.Files.readAllBytes(entry.file());
            if (!ConfigText.tag(before).equals(baseSha)) return error(response, "stale");
            // This sha256 of the raw bytes is what a held patch stores. `commitHeld` compares
            // against it, not against the client-facing tag.
            String fileSha = ConfigText.sha256(before);
            // Validate the whole patch first; nothing is written on failure.
            JsonObject dry = loader.apply(entry.file(), changes, true);
            if (dry == null || dry.has("error")) {
                out = dry == null ? error(response, "unsupported") : dry;
            } else if ("when_empty".equals(str(request, "mode"))) {
                // Hold the validated patch until the server is empty. A pending patch made
                // against the same file state is merged: paths not in the newer patch keep
                // their older value.
                Held prev = held.get(entry.file());
                // Merging happens only when both patches were made against the same file bytes.
                // Otherwise the newer patch replaces the older one whole. `since` keeps the first
                // hold time, so the listing shows how long the wait has lasted.
                JsonArray merged = prev != null && prev.fileSha().equals(fileSha) ? merge(prev.changes(), changes) : changes;
                held.put(entry.file(), new Held(entry.rel(), merged, fileSha,
                        prev != null ? prev.since() : System.currentTimeMillis()));
                // A new hold clears the last reported outcome, so the listing never pairs a
                // pending patch with an older result.
                heldOutcomes.remove(entry.file());
                if (loader.serverEmpty()) {
                    // Already empty: apply it right away.
                    held.remove(entry.file());
                    saveHeld();
                    out = applyNow(entry.file(), entry.rel(), merged, false);
                } else {
                    saveHeld();
                    // The dry-run result goes back to the caller, marked as held.
                    out = dry;
                    out.addProperty("held", true);
                }
            } else {
                out = applyNow(entry.file(), entry.rel(), changes, false);
            }
        } catch (IOException e) {
            out = error(response, "io");
        }
        // Only outcomes past the stale check are cached. Earlier refusals return without caching,
        // so a retry with the same writeId is evaluated afresh.
        applied.put(writeId, out);
        return out;
    }

    /** Held patches coalesce by path — the later value wins, earlier-only paths keep theirs. */
    private static JsonArray merge(JsonArray older, JsonArray newer) {
        java.util.Set<com.google.gson.JsonElement> newerPaths = new java.util.HashSet<>();
        for (var c : newer) if (c.isJsonObject()) newerPaths.add(c.getAsJsonObject().get("path"));
        JsonArray out = new JsonArray();
        for (var c : older) {
            if (c.isJsonObject() && newerPaths.contains(c.getAsJsonObject().get("path"))) continue;
            out.add(c);
        }
        out.addAll(newer);
        return out;
    }

    /** Backs up the file, then applies the patch: on the calling thread when forced, else on the server thread. */
    private JsonObject applyNow(Path file, String rel, JsonArray changes, boolean force) throws IOException {
        // The backup is taken from the current bytes before the loader touches the file.
        writer.backup(rel, java.nio.file.Files.readAllBytes(file));
        Supplier<JsonObject> task = () -> loader.apply(file, changes, false);
        JsonObject out = force ? task.get() : serverThread.call(task);
        if (out == null) return error(new JsonObject(), "io");
        // On success the tag is taken from the bytes as rewritten, for the client's next stale
        // check.
        if (!out.has("error")) out.addProperty("sha256", ConfigText.tag(java.nio.file.Files.readAllBytes(file)));
        return out;
    }

    /** True while patches are held. */
    public boolean hasHeld() {
        // This reads the concurrent map without the lock, so it can be called from any thread.
        return !held.isEmpty();
    }

    /** Cancel a held patch (its changes were never written — just drop them). */
    public synchronized JsonObject cancelHeld(JsonObject request) {
        JsonObject response = new JsonObject();
        if (!writable.getAsBoolean()) return error(response, "busy");
        ConfigScan.Entry entry = byId.get(String.valueOf(str(request, "id")));
        // Cancelling records no outcome; the next listing just shows no held patch.
        if (entry == null || held.remove(entry.file()) == null) return error(response, "not_found");
        saveHeld();
        return response;
    }

    /** Loads the persisted held patches; unless {@code immediateOnEmpty} they are dropped. */
    public synchronized void resumeHeld(boolean immediateOnEmpty) {
        if (!java.nio.file.Files.exists(heldFile)) return;
        try {
            JsonArray arr =
                    com.google.gson.JsonParser.parseString(
                                    java.nio.file.Files.readString(heldFile))
                            .getAsJsonArray();
            for (var el : arr) {
                JsonObject o = el.getAsJsonObject();
                held.put(Path.of(o.get("file").getAsString()),
                        new Held(o.get("rel").getAsString(),
                                o.getAsJsonArray("changes"),
                                o.has("fileSha256") ? o.get("fileSha256").getAsString() : "",
                                o.get("since").getAsLong()));
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable or damaged file drops everything.
            held.clear();
        }
        // Held patches are parsed even when they will be dropped. The save that follows then
        // deletes the state file once nothing is held.
        if (!immediateOnEmpty) held.clear();
        saveHeld();
    }

    /** Applies the held patches once the server is empty. */
    public synchronized void commitHeldIfEmpty() {
        if (!held.isEmpty() && loader.serverEmpty()) commitHeld(false);
    }

    /** Forgets every held patch without applying it, recording a "disabled" outcome for each. */
    public synchronized void dropHeld() {
        // Each dropped patch gets a "disabled" outcome with its time, shown by the next listing.
        for (Path p : held.keySet()) {
            JsonObject disabled = error(new JsonObject(), "disabled");
            disabled.addProperty("at", System.currentTimeMillis());
            heldOutcomes.put(p, disabled);
        }
        held.clear();
        saveHeld();
    }

    private void saveHeld() {
        try {
            // An empty set deletes the state file rather than writing an empty array.
            if (held.isEmpty()) {
                java.nio.file.Files.deleteIfExists(heldFile);
                return;
            }
            JsonArray arr = new JsonArray();
            held.forEach((file, h) -> {
                JsonObject o = new JsonObject();
                o.addProperty("file", file.toString());
                o.addProperty("rel", h.rel());
                o.add("changes", h.changes());
                o.addProperty("fileSha256", h.fileSha());
                o.addProperty("since", h.since());
                arr.add(o);
            });
            FileReplace.write(heldFile, arr.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Best effort: a failure only loses the held patches across a restart.
        }
    }

    /**
     * Applies every held patch whose file is unchanged since it was held; {@code force}
     * runs the loader on the calling thread. Every outcome is recorded for the next list.
     */
    public synchronized void commitHeld(boolean force) {
        // This iterates over a copy because entries are removed inside the loop.
        for (var entry : List.copyOf(held.entrySet())) {
            Path file = entry.getKey();
            Held h = entry.getValue();
            // The entry is removed before applying, so each held patch is tried at most once
            // whatever the outcome.
            held.remove(file);
            JsonObject out;
            try {
                if (!ConfigText.sha256(java.nio.file.Files.readAllBytes(file)).equals(h.fileSha()))
                    out = error(new JsonObject(), "stale"); // changed while pending — drop, never apply blind
                else out = applyNow(file, h.rel(), h.changes(), force);
            } catch (IOException | RuntimeException e) {
                out = error(new JsonObject(), "io");
            }
            out.addProperty("at", System.currentTimeMillis());
            heldOutcomes.put(file, out);
        }
        saveHeld();
    }

    /**
     * Line edits: each {@code {line,before,after}} replaces that line with
     * {@code after}. Lines the redactor masks cannot be edited, and in a file with
     * redactions an edit must keep the line's syntactic shape and must not change
     * how untouched masked lines are redacted.
     */
    public synchronized JsonObject patch(JsonObject request) {
        JsonObject response = new JsonObject();
        if (!writable.getAsBoolean()) return error(response, "busy");
        String writeId = str(request, "writeId");
        if (writeId == null || writeId.length() > 64 || !request.has("edits")
                || !request.get("edits").isJsonArray()) return error(response, "bad_request");
        JsonObject replay = applied.get(writeId);
        if (replay != null) return replay;
        ConfigScan.Entry entry = byId.get(String.valueOf(str(request, "id")));
        if (entry == null) return error(response, "not_found");
        if (entry.reason() != null) return error(response, entry.reason());
        JsonObject out;
        try {
            ConfigText before = ConfigText.decode(java.nio.file.Files.readAllBytes(entry.file()));
            if (!before.tag().equals(str(request, "baseSha256")))
                return error(response, "stale");
            ConfigRedactor.Result base = ConfigRedactor.redact(before.text(), entry.format());
            boolean masked = base.redacted();
            // A limit of -1 keeps trailing empty strings, so "a\nb\n" gives ["a","b",""] and
            // joining restores the final newline. Only \n splits, so CRLF lines keep their \r.
            String[] lines = before.text().split("\n", -1);
            String[] projLines = base.text().split("\n", -1);
            String[] plan = lines.clone();
            for (var element : request.getAsJsonArray("edits")) {
                JsonObject edit = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
                // Lines are 1-based. A missing line number becomes -1 and is rejected below.
                int line = edit.has("line") ? edit.get("line").getAsInt() : -1;
                String was = str(edit, "before");
                String now = str(edit, "after");
                if (line < 1 || line > plan.length || was == null || now == null
                        || now.indexOf('\n') >= 0 || now.indexOf('\r') >= 0)
                    return error(response, "bad_request");
                // Keep the file's own trailing \r on the edited line.
                String cr = plan[line - 1].endsWith("\r") ? "\r" : "";
                // A line whose redacted form differs from its text holds a masked value and cannot
                // be edited at all.
                if (!lines[line - 1].equals(projLines[line - 1])) return error(response, "redacted");
                // This compares against the plan rather than the original. A second edit of the
                // same line must give the first edit's `after` as its `before`.
                if (!plan[line - 1].equals(was + cr)) return error(response, "bad_request");
                // This check applies only when the file has redactions anywhere. Elsewhere any
                // single-line replacement is accepted.
                if (masked && !shape(was, entry.format()).equals(shape(now, entry.format())))
                    return error(response, "redacted");
                plan[line - 1] = now + cr;
            }
            // This rejects edits that would change how an untouched masked line redacts, for
            // example by opening a quote that swallows it.
            if (masked && unmasks(lines, projLines, plan, entry.format()))
                return error(response, "redacted");
            ConfigWriter.Outcome outcome = writer.write(entry.root(), entry.file(), entry.rel(), entry.format(),
                    str(request, "baseSha256"), String.join("\n", plan), str(request, "checked"));
            if (outcome.error() != null) {
                error(response, outcome.error());
                // The writer's detail is passed on only for files without redactions, so nothing
                // from a file with masked values goes out in it.
                if (outcome.detail() != null && !masked) response.addProperty("detail", outcome.detail());
            } else {
                response.addProperty("sha256", outcome.tag());
            }
            out = response;
        } catch (IOException | RuntimeException e) {
            out = error(response, "io");
        }
        applied.put(writeId, out);
        return out;
    }

    /** True when the edits change the redacted form of a masked line they left untouched. */
    private static boolean unmasks(String[] lines, String[] projLines, String[] plan, String format) {
        String[] planProj = ConfigRedactor.redact(String.join("\n", plan), format).text().split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // A line counts only if it was masked before, was left unchanged by the plan, and now
            // redacts differently.
            if (!lines[i].equals(projLines[i]) && plan[i].equals(lines[i]) && !planProj[i].equals(projLines[i]))
                return true;
        }
        return false;
    }

    /**
     * A line's syntactic shape: indentation, separators, brackets and markers kept,
     * values and quoted strings folded to {@code w}, comments dropped. For properties
     * only whether the line continues onto the next one.
     */
    private static String shape(String line, String format) {
        if (format.equals("properties")) {
            int slashes = 0;
            while (slashes < line.length() && line.charAt(line.length() - 1 - slashes) == '\\')
                slashes++;
            // An odd count of trailing backslashes means the line continues. "a=b\" gives "\" and
            // "a=b\\" gives "".
            return slashes % 2 == 1 ? "\\" : "";
        }
        boolean yaml = format.equals("yaml");
        int start = 0;
        while (start < line.length() && Character.isWhitespace(line.charAt(start))) start++;
        int end = line.length();
        while (end > start && Character.isWhitespace(line.charAt(end - 1))) end--;
        StringBuilder out = new StringBuilder(line.substring(0, start));
        boolean atValue = true, afterSep = false;
        for (int i = start; i < line.length();) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                out.append(' ');
                i++;
                continue;
            }
            boolean valueStart = atValue;
            boolean trailer = i + 1 == line.length() || Character.isWhitespace(line.charAt(i + 1));
            atValue = false;
            // `#` starts a comment only at the line start or after whitespace. Inside a word it is
            // folded as a value.
            if (c == '#' && (i == start || Character.isWhitespace(line.charAt(i - 1)))) break;
            // In YAML a quote opens a string only where a value starts. In other formats it opens
            // one anywhere.
            if ((c == '"' || c == '\'') && (valueStart || !yaml)) {
                int close = closing(line, i);
                out.append(close < 0 ? c : 'w');
                i = close < 0 ? i + 1 : close + 1;
                continue;
            }
            i++;
            if (c == '[' || c == '{' || c == ']' || c == '}' || c == '\\') {
                out.append(c);
                atValue = c == '[' || c == '{';
            } else if (c == ',') {
                // Only a comma that ends the line is kept as structure. Others fold into the value
                // marker.
                out.append(i - 1 == end - 1 ? ',' : 'w');
                atValue = true;
            } else if (!afterSep && (c == '=' || (c == ':' && trailer))) {
                out.append(c);
                afterSep = true;
                atValue = true;
            } else if (valueStart && c == '-' && trailer) {
                out.append(c);
                atValue = true;
            } else {
                out.append(valueStart && "|>&*!?%@`".indexOf(c) >= 0 ? c : 'w');
            }
        }
        // This collapses runs of value chars and spaces and drops a value after a final separator.
        // For example, `  key: "x"` scans to "  www: w" and ends as "  w:".
        String body = out.substring(start).replaceAll("w+", "w").replaceAll(" +", " ")
                .replaceAll(" $", "").replaceAll("w( w)+", "w").replaceAll("([:=]) ?w?$", "$1");
        return out.substring(0, start) + body;
    }

    /** Shape-scanner helper: the closing quote of the string opening at {@code start}. */
    private static int closing(String line, int start) {
        char quote = line.charAt(start);
        for (int i = start + 1; i < line.length(); i++) {
            char c = line.charAt(i);
            // A backslash escapes only inside double quotes. Inside single quotes a doubled quote
            // is the escape.
            if (c == '\\' && quote == '"') i++;
            else if (c == quote && quote == '\'' && i + 1 < line.length() && line.charAt(i + 1) == quote) i++;
            else if (c == quote) return i;
        }
        // An unclosed quote gives -1, and the caller keeps the quote char itself in the shape.
        return -1;
    }

    private JsonObject commit(Upload upload, String checked) {
        JsonObject response = new JsonObject();
        ConfigScan.Entry entry = byId.get(upload.id);
        if (entry == null) return error(response, "not_found");
        if (entry.reason() != null) return error(response, entry.reason());
        // Files under tier-1 roots accept only schema edits, never whole-text uploads.
        if (entry.root().tier1()) return error(response, "form_only");
        try {
            byte[] raw = java.nio.file.Files.readAllBytes(entry.file());
            String current = ConfigText.decode(raw).text();
            // Files with redacted content cannot be replaced by a full-text upload.
            if (ConfigRedactor.redact(current, entry.format()).redacted())
                return error(response, "redacted");
        } catch (IOException e) {
            return error(response, "io");
        }
        ConfigWriter.Outcome out = writer.write(entry.root(), entry.file(), entry.rel(), entry.format(),
                upload.baseSha, upload.text.toString(), checked);
        if (out.error() != null) {
            error(response, out.error());
            if (out.detail() != null) response.addProperty("detail", out.detail());
        } else {
            response.addProperty("sha256", out.tag());
            response.addProperty("path", entry.rel());
        }
        return response;
    }

    private static JsonObject error(JsonObject response, String code) {
        response.addProperty("error", code);
        return response;
    }

    /**
     * A missing or non-primitive field gives null. Numbers and booleans come back as their string
     * form.
     */
    private static String str(JsonObject json, String field) {
        return json.has(field) && json.get(field).isJsonPrimitive()
                ? json.get(field).getAsString() : null;
    }
}
