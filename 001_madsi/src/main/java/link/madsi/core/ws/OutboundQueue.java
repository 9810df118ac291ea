package link.madsi.core.ws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import link.madsi.core.util.FileReplace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bounded queue of events held for a bot until they can be sent.
 *
 * <ul>
 *   <li>It is bounded. When full it discards a {@code COMMAND_RUN} first, then an event
 *       of a type that goes stale, then any event that is not moderation.</li>
 *   <li>Moderation events (bans and pardons) are saved to an outbox file so they
 *       survive a restart.</li>
 *   <li>Noisy types have a per-minute budget; events over it wait or are dropped.</li>
 * </ul>
 */
public final class OutboundQueue {

    public static final String OUTBOX = "config/madsi-outbox.json";

    /**
     * Bound kept by hold, which evicts one event per arrival at capacity; restored outbox entries
     * are appended without this check.
     */
    private static final int MAX_QUEUED = 2000;

    /**
     * Events of the types in {@link #GOES_STALE} older than this are dropped rather
     * than sent on reconnect.
     */
    static final long STALE_AFTER_MS = 10 * 60 * 1000L;

    /** Event types that can be stale. */
    private static final Set<String> GOES_STALE = Set.of(
            "PLAYER_CHAT", "PLAYER_DEATH", "PLAYER_ADVANCEMENT", "COMMAND_RUN", "LINK_REQUEST"
    );

    /**
     * live is true only for events held by sendNow. Offered and restored events are replayed ones,
     * whose delivery opens a replayedUntil window. queuedAtMs drives staleness and heldMs.
     */
    private record Pending(String capability, String type, JsonObject data, long queuedAtMs, boolean live) {
    }

    private final Deque<Pending> pending = new ArrayDeque<>();

    /**
     * These counters accumulate across drains and reset only when the queue empties.
     */
    private int dropped = 0;
    private int stale = 0;
    private int delivered = 0;

    private static final Logger LOGGER = LoggerFactory.getLogger("madsi");

    /** The types worth keeping across a restart: bans and pardons. */
    private static final Set<String> MODERATION = Set.of("MC_BAN", "MC_UNBAN");

    /**
     * Null until persistTo; until then saveOutbox writes nothing.
     */
    private Path outbox;

    /** Per-minute send caps for the noisy types; types not listed have no cap. */
    private static final Map<String, Integer> PER_MINUTE = Map.of(
            "PLAYER_JOIN", 100,
            "PLAYER_LEAVE", 100,
            "MC_BAN", 50,
            "ANTICHEAT_ALERT", 100,
            "PLAYER_CHAT", 1000,
            "PLAYER_WHISPER", 25,
            "WHISPER_TOGGLE", 25,
            "COMMAND_RUN", 250,
            "PLAYER_TAGS", 300
    );

    /** Types whose live events may be dropped, rather than held, when over budget. */
    private static final Set<String> DROPPED_OVER_BUDGET = Set.of("PLAYER_CHAT", "PLAYER_WHISPER", "WHISPER_TOGGLE");

    /** Send times per capped type within the current budget window. */
    private final Map<String, Deque<Long>> sentAt = new HashMap<>();

    /**
     * Per type, the moment until which a live event over budget is held rather than
     * dropped; set whenever a replayed event of that type is delivered.
     */
    private final Map<String, Long> replayedUntil = new HashMap<>();

    /**
     * Sliding window: a send at t stops counting at t + 60,000 ms.
     */
    private static final long BUDGET_WINDOW_MS = 60_000L;

    /**
     * Types that must keep their order with another type share its group, so they are
     * held back together.
     */
    private static final Map<String, String> ORDER_GROUP = Map.of(
            "PLAYER_LEAVE", "PLAYER_JOIN",
            "MC_UNBAN", "MC_BAN",
            "WHISPER_TOGGLE", "PLAYER_WHISPER"
    );

    /** Types sent with {@code heldMs}, the time they spent waiting in the queue. */
    private static final Set<String> STAMPED = Set.of("PLAYER_JOIN", "PLAYER_LEAVE");

    private static String group(String type) {
        // Types absent from ORDER_GROUP form their own group.
        return ORDER_GROUP.getOrDefault(type, type);
    }

    /**
     * Sets the outbox file and restores the moderation events it holds.
     */
    public synchronized void persistTo(Path outbox) {
        // Set first so the saveOutbox call below rewrites this same file.
        this.outbox = outbox;

        if (!Files.exists(outbox)) {
            return;
        }

        int restored = 0;

        try {
            // Entries read before a failure stay held; the catch lets startup continue.
            JsonArray array = JsonParser
                    .parseString(Files.readString(outbox)).getAsJsonArray();

            for (JsonElement element : array) {
                JsonObject entry = element.getAsJsonObject();
                String type = entry.get("type").getAsString();

                if (!MODERATION.contains(type)) {
                    continue;
                }

                // Appended without hold, so MAX_QUEUED is not enforced here. queuedAt keeps the
                // original time; moderation types never go stale.
                pending.addLast(new Pending(
                        entry.get("capability").getAsString(),
                        type,
                        entry.getAsJsonObject("data"),
                        entry.get("queuedAt").getAsLong(),
                        false
                ));
                restored++;
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("[Madsi] Couldn't read {}; bans held from before the restart are lost", outbox, e);
        }

        if (restored > 0) {
            LOGGER.info("[Madsi] Holding {} ban(s) and pardon(s) from before the restart.", restored);
        }

        // Rewrites the file from what was restored; if nothing was, for example because the file
        // was unreadable, it is deleted.
        saveOutbox();
    }

    /** Writes only the moderation events to the outbox, deleting it when there are none. */
    private void saveOutbox() {
        if (outbox == null) {
            return;
        }

        JsonArray array = new JsonArray();

        for (Pending event : pending) {
            if (!MODERATION.contains(event.type())) {
                continue;
            }

            JsonObject entry = new JsonObject();
            entry.addProperty("capability", event.capability());
            entry.addProperty("type", event.type());
            entry.add("data", event.data());
            entry.addProperty("queuedAt", event.queuedAtMs());
            array.add(entry);
        }

        try {
            // An empty outbox is removed so the next start restores nothing.
            if (array.isEmpty()) {
                Files.deleteIfExists(outbox);
            } else {
                FileReplace.write(outbox, array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // Only logged; the in-memory queue is unaffected.
            LOGGER.error("[Madsi] Couldn't save {}", outbox, e);
        }
    }

    public void offer(String capability, String type, JsonObject data) {
        // queuedAtMs is wall-clock milliseconds, so the nowMs given to sendNow and drainTo must
        // come from the same clock for staleness and budgets to hold.
        offer(capability, type, data, System.currentTimeMillis());
    }

    synchronized void offer(String capability, String type, JsonObject data, long nowMs) {
        hold(new Pending(capability, type, data, nowMs, false));
    }

    /**
     * Holds an event, discarding to stay in bound.
     *
     * <p>When full, the first {@code COMMAND_RUN} goes, else the first event of a type
     * that goes stale, else the first non-moderation event. If only moderation events
     * are left, a new non-moderation event is discarded, and a new moderation event
     * replaces the oldest one.
     */
    private void hold(Pending event) {
        boolean moderation = MODERATION.contains(event.type());

        if (pending.size() >= MAX_QUEUED) {
            // Counted for every arrival at capacity, including when the newcomer itself is
            // discarded.
            dropped++;

            // Each branch removes exactly one event, so after the add the size stays at
            // MAX_QUEUED. COMMAND_RUN also goes stale but is evicted before the other stale types.
            if (!removeFirst(type -> "COMMAND_RUN".equals(type))
                    && !removeFirst(GOES_STALE::contains)
                    && !removeFirst(type -> !MODERATION.contains(type))) {
                // Only moderation events are left.
                if (!moderation) {
                    return;
                }

                // The oldest held event, necessarily moderation; the save below drops it from the
                // outbox.
                pending.pollFirst();
            }
        }

        pending.addLast(event);

        if (moderation) {
            // The whole outbox is rewritten for each held moderation event.
            saveOutbox();
        }
    }

    private boolean removeFirst(Predicate<String> which) {
        Iterator<Pending> iterator = pending.iterator();

        while (iterator.hasNext()) {
            if (which.test(iterator.next().type())) {
                iterator.remove();
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a live event now if it can, without letting it overtake anything already
     * waiting; otherwise it is held. Over budget, live chat and whispers are dropped
     * instead, unless a replayed event of the type went out within the last budget
     * window and fewer than a minute's cap of live ones are held.
     */
    public synchronized void sendNow(MadsiWSClient client, String capability, String type, JsonObject data, long nowMs) {
        boolean space = underBudget(type, nowMs);

        // Every type in DROPPED_OVER_BUDGET must be in PER_MINUTE, or unboxing the null cap
        // throws. Example: after 1,000 chats in the last minute, a new live chat is dropped unless
        // a replayed chat went out within the last 60 s and fewer than 1,000 live chats are held.
        if (!space && DROPPED_OVER_BUDGET.contains(type)
                && (nowMs >= replayedUntil.getOrDefault(type, 0L)
                || heldLive(type) >= PER_MINUTE.get(type))) {
            LOGGER.debug("[Madsi] Dropped a live {} over the bot's per-minute cap.", type);
            return;
        }

        // Send directly only when no held event could go first and the type's group
        // is not held back.
        Set<String> blocked = blockedGroups(nowMs);

        // An empty queue gives an empty set, not null, so the event goes straight out when under
        // budget.
        if (space && blocked != null && !blocked.contains(group(type))) {
            if (client.sendEvent(type, data)) {
                // Budget is spent only on a successful send; a failed send falls through and is
                // held as live.
                spend(type, nowMs);
                return;
            }
        }

        hold(new Pending(capability, type, data, nowMs, true));
    }

    /**
     * Spends one slot of a type's budget if one is free.
     */
    public synchronized boolean trySpend(String type, long nowMs) {
        if (!underBudget(type, nowMs)) {
            return false;
        }

        spend(type, nowMs);
        return true;
    }

    /** How many live events of {@code type} are held. */
    private long heldLive(String type) {
        return pending.stream().filter(p -> p.live() && p.type().equals(type)).count();
    }

    /**
     * The groups of held events that are held back by their budget. Null when some
     * held event is under budget and could be sent first.
     */
    private Set<String> blockedGroups(long nowMs) {
        // Only the first held event of each group decides, so a group whose first held type has no
        // cap, such as MC_UNBAN, counts as sendable.
        Set<String> blocked = new HashSet<>();

        for (Pending event : pending) {
            String group = group(event.type());

            if (blocked.contains(group)) {
                continue;
            }

            if (underBudget(event.type(), nowMs)) {
                return null;
            }

            blocked.add(group);
        }

        return blocked;
    }

    /**
     * Sends up to {@code max} held events, oldest first. Returns how many went out.
     *
     * <p>Anything for a capability the bot doesn't support is dropped, and so is an
     * event of a type that goes stale once it is older than the staleness window.
     */
    public synchronized int drainTo(MadsiWSClient client, int max, long nowMs) {
        int droppedUnsupported = 0;
        int sent = 0;
        int backlog = moderationHeld();

        // Groups over budget this round; their later events wait to keep the order.
        Set<String> withheld = new HashSet<>();

        Iterator<Pending> iterator = pending.iterator();

        // max counts only sends; drops and withheld skips don't, so one call may walk the whole
        // queue.
        while (sent < max && iterator.hasNext()) {
            Pending event = iterator.next();

            // Checked against the capabilities reported now. Moderation events dropped here also
            // leave the outbox through the save below.
            if (!client.botSupports(event.capability())) {
                // The bot doesn't support it; drop it.
                iterator.remove();
                droppedUnsupported++;
                continue;
            }

            // Strictly greater: an event exactly 600,000 ms old is still sent.
            if (GOES_STALE.contains(event.type())
                    && nowMs - event.queuedAtMs() > STALE_AFTER_MS) {
                iterator.remove();
                stale++;
                continue;
            }

            String group = group(event.type());

            // Skipped events stay in place while other groups may pass them, so order is kept only
            // within a group.
            if (withheld.contains(group)) {
                continue;
            }

            if (!underBudget(event.type(), nowMs)) {
                withheld.add(group);
                continue;
            }

            if (STAMPED.contains(event.type())) {
                // Written into the held data itself. It is clamped to zero if the clock went
                // backwards, and overwritten if a failed send leads to a retry.
                event.data().addProperty("heldMs", Math.max(0L, nowMs - event.queuedAtMs()));
            }

            // Also false when the bot is not authenticated.
            if (!client.sendEvent(event.type(), event.data())) {
                // Socket closed mid-drain; the rest stays queued.
                LOGGER.warn("[Madsi] Delivery stopped early; {} event(s) still held for the next connection.", pending.size());
                break;
            }

            iterator.remove();
            spend(event.type(), nowMs);

            // Each replayed delivery moves the window to 60 s past this send.
            if (!event.live()) {
                // Live events of this type over budget are held, not dropped, for a window.
                replayedUntil.put(event.type(), nowMs + BUDGET_WINDOW_MS);
            }
            sent++;
        }

        delivered += sent;

        // A drain only removes events, so a changed count means moderation events left and the
        // outbox must be rewritten.
        if (moderationHeld() != backlog) {
            saveOutbox();
        }

        if (droppedUnsupported > 0) {
            LOGGER.debug("[Madsi] Dropped {} queued event(s) the bot no longer supports.", droppedUnsupported);
        }

        // Summarise at the point the backlog actually clears.
        if (pending.isEmpty()) {
            // Also runs on a drain of an already empty queue; with all counters at zero it logs
            // nothing.
            logSummary();
        }

        return sent;
    }

    private int moderationHeld() {
        int held = 0;

        for (Pending event : pending) {
            if (MODERATION.contains(event.type())) {
                held++;
            }
        }

        return held;
    }

    private boolean underBudget(String type, long nowMs) {
        Integer limit = PER_MINUTE.get(type);

        if (limit == null) {
            return true;
        }

        // spend records only for a type that has a deque, so it relies on this check having run
        // first.
        Deque<Long> times = sentAt.computeIfAbsent(type, ignored -> new ArrayDeque<>());

        // >= frees a slot exactly 60,000 ms after its send.
        while (!times.isEmpty() && nowMs - times.peekFirst() >= BUDGET_WINDOW_MS) {
            times.pollFirst();
        }

        // Example: after 25 PLAYER_WHISPER sends in the last minute this is false until the oldest
        // ages out.
        return times.size() < limit;
    }

    private void spend(String type, long nowMs) {
        Deque<Long> times = sentAt.get(type);

        if (times != null) {
            times.addLast(nowMs);
        }
    }

    /** Logs one summary per outage, then resets the counters. */
    private void logSummary() {
        if (dropped > 0) {
            LOGGER.warn("[Madsi] {} queued event(s) were discarded during a long outage (the queue holds the most recent {}).", dropped, MAX_QUEUED);
        }

        if (stale > 0) {
            // 600,000 / 60,000 prints 10.
            LOGGER.info("[Madsi] Skipped {} chat line(s) and event(s) older than {} minutes.", stale, STALE_AFTER_MS / 60000);
        }

        if (delivered > 0) {
            LOGGER.info("[Madsi] Delivered {} event(s) that happened while the gateway was away.", delivered);
        }

        dropped = 0;
        stale = 0;
        delivered = 0;
    }

    public synchronized int size() {
        return pending.size();
    }
}
