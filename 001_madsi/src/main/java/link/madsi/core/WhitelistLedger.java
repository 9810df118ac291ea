package link.madsi.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Whitelist UUIDs Madsi added itself; entries not listed here count as added by hand. */
final class WhitelistLedger {
    private static final Logger LOGGER = LoggerFactory.getLogger("madsi");
    private static final long FLUSH_DELAY_MS = 250;
    private static final long RETRY_MS = 5_000;
    /** The single daemon thread that runs scheduled flushes. */
    private static final ScheduledExecutorService FLUSHER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "madsi-whitelist-ledger");
        thread.setDaemon(true);
        return thread;
    });

    private final Path file;
    /** Serializes flushes so writes reach the file one at a time. */
    private final Object writeLock = new Object();
    /**
     * Canonical UUID strings from key(), kept sorted so the file order is stable.
     */
    private final Set<String> owned = new TreeSet<>();
    private boolean adopted;
    /** Changed in memory since the last successful write. */
    private boolean dirty;
    /** A background flush is already queued, so further saves coalesce into it. */
    private boolean scheduled;
    /** The last read failed with an I/O error; also keeps that error from being logged again. */
    private boolean unread;
    /** A save has failed and not yet succeeded — the recovery is logged, not every failure. */
    private boolean unwritable;

    WhitelistLedger(Path file) {
        this.file = file;
        read();
        // Writes at once if reading left changes, e.g. after setting a damaged file aside.
        flush();
    }

    private synchronized void read() {
        // The previous flag is kept, so only the first of a run of read failures is logged.
        boolean wasUnread = this.unread;
        this.unread = false;
        if (!Files.exists(file)) return; // nothing owned yet
        String raw;
        try {
            raw = Files.readString(file);
        } catch (IOException unreadable) {
            // Keep the file on a read error; while unread, the ledger neither drops entries nor writes it.
            this.unread = true;
            if (!wasUnread) LOGGER.error("[Madsi] Couldn't read {}; Madsi removes no whitelist entries until it can", file, unreadable);
            return;
        }
        try {
            // A non-object file, or one malformed UUID (key() throws), sends the whole file aside.
            JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
            adopted |= json.has("adopted") && json.get("adopted").getAsBoolean();
            // On a retried read, entries from the file are merged into memory, so claims made
            // meanwhile survive.
            if (json.has("uuids")) json.getAsJsonArray("uuids").forEach(uuid -> owned.add(key(uuid.getAsString())));
        } catch (RuntimeException corrupt) {
            // An unparseable file is set aside; every current entry then counts as added by hand.
            owned.clear();
            adopted = true;
            Path rescued = file.resolveSibling(file.getFileName() + ".corrupt");
            try {
                link.madsi.core.util.FileReplace.move(file, rescued);
            } catch (IOException e) {
                LOGGER.warn("[Madsi] Couldn't set {} aside: {}", file, e.getMessage());
            }
            LOGGER.error("[Madsi] Couldn't read {} (kept as {}); every whitelist entry now counts as added by hand", file, rescued, corrupt);
            // Marked dirty so the constructor's flush writes a fresh file with adopted set.
            dirty = true;
        }
    }

    /** Retries a failed read; false while the file still can't be read. */
    private synchronized boolean readable() {
        if (unread) read();
        return !unread;
    }

    synchronized boolean adopted() { return readable() && adopted; }

    synchronized boolean claim(String uuid) {
        // Marks dirty but schedules no write; the change reaches disk on the next flush.
        if (!owned.add(key(uuid))) return false;
        dirty = true;
        return true;
    }

    /** Flushes on the helper thread and reports whether the flush succeeded. */
    void afterFlush(Consumer<Boolean> listener) {
        // The listener runs on the flusher thread, which delays every other scheduled flush until
        // it returns.
        FLUSHER.execute(() -> listener.accept(flush()));
    }

    /** Drops ownership of {@code uuid}; returns whether it was owned. */
    synchronized boolean release(String uuid) {
        // Retries a failed read first, so entries from the file are loaded before one is dropped.
        // The result is not checked.
        readable();
        boolean removed = owned.remove(key(uuid));
        if (removed) save();
        return removed;
    }

    /** Imports the current server list; returns the resulting owned count, or -1 when already adopted or unreadable. */
    synchronized int adopt(Iterable<String> currentUuids, boolean sealAfterAdopt) {
        if (!readable() || adopted) return -1;
        for (String uuid : currentUuids) {
            // Entries that aren't valid UUIDs are skipped.
            try { owned.add(key(uuid)); } catch (IllegalArgumentException ignored) {}
        }
        // With sealAfterAdopt false, adopt() can run again and import the list anew.
        adopted = sealAfterAdopt;
        save();
        return owned.size();
    }

    /** Drops ownership of entries that are no longer on the whitelist. */
    synchronized int retainListed(Set<String> listed) {
        // Compared as strings, so listed UUIDs must be in key()'s lowercase canonical form. An
        // entry listed another way is dropped.
        if (!readable() || !owned.retainAll(listed)) return owned.size();
        save();
        return owned.size();
    }

    /**
     * Throws IllegalArgumentException for a malformed UUID.
     */
    private static String key(String uuid) { return UUID.fromString(uuid).toString(); }

    /** Every caller already holds this object's monitor. */
    private void save() {
        dirty = true;
        schedule(FLUSH_DELAY_MS);
    }

    /** At most one scheduled task waits; whichever thread runs it settles every change present then. */
    private synchronized void schedule(long delay) {
        if (scheduled) return;
        scheduled = true;
        FLUSHER.schedule(() -> {
            // Cleared before flushing, so a change made during the flush schedules its own.
            synchronized (this) { scheduled = false; }
            flush();
        }, delay, TimeUnit.MILLISECONDS);
    }

    /** Writes pending changes; returns false if they couldn't be written, with a retry scheduled. */
    boolean flush() {
        // Takes writeLock before this object's monitor. Calling flush() while already holding the
        // monitor could deadlock against another flush.
        synchronized (writeLock) {
            JsonObject json = new JsonObject();
            synchronized (this) {
                if (!dirty) return true; // nothing owed to disk
                if (!readable()) {
                    // Never replace a file that couldn't be read; retry later instead.
                    schedule(RETRY_MS);
                    return false;
                }
                // Cleared before the write so changes made meanwhile get their own flush; restored on failure.
                dirty = false;
                json.addProperty("adopted", adopted);
                JsonArray array = new JsonArray();
                owned.forEach(array::add);
                json.add("uuids", array);
            }
            // Written outside this object's monitor; only writeLock is held during the I/O.
            if (write(json)) return true;
            synchronized (this) {
                // The failed snapshot is owed again. Changes made meanwhile are kept, because the
                // next flush rebuilds from memory.
                dirty = true;
                schedule(RETRY_MS);
            }
            return false;
        }
    }

    private boolean write(JsonObject json) {
        try {
            link.madsi.core.util.FileReplace.write(file, json.toString().getBytes(StandardCharsets.UTF_8));
            if (unwritable) LOGGER.info("[Madsi] Saved {} again", file);
            unwritable = false;
            return true;
        } catch (IOException failed) {
            // Logs once per run of failures; RETRY_MS / 1,000 gives 5 s.
            if (!unwritable) LOGGER.error("[Madsi] Couldn't save {}; retrying every {} s", file, RETRY_MS / 1_000, failed);
            unwritable = true;
            return false;
        }
    }
}
