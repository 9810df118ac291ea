/*
 * Keeps a WebSocket link reconnecting after drops with jittered exponential backoff, and decides
 * how loudly each outage is logged. Each client's disconnect callback calls scheduleReconnect.
 * That method picks a delay from the backoff step, any planned or refusal hold and any
 * announced-outage window, then dials a fresh client from the factory on one daemon scheduler
 * thread. recordFailure opens an outage record on the first failure and summarises later ones;
 * notifyConnected closes it and resets backoff. Quiet recoveries are counted so a link that keeps
 * flapping still produces a warning.
 */
package link.madsi.core.ws;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReconnectManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("madsi");
    /**
     * The backoff step starts here and doubles per scheduled redial up to MAX_DELAY_MS: 1s, 2s,
     * 4s, 8s, 16s, 32s, then 60s.
     */
    private static final long INITIAL_DELAY_MS = 1_000;
    private static final long MAX_DELAY_MS = 60_000;
    // Upper bound of the random spread added to a planned re-dial delay.
    private static final long HINT_SPREAD_MS = 10_000;
    /**
     * Minimum gap between "Still disconnected" warnings during one outage.
     */
    private static final long SUMMARY_INTERVAL_MS = 5 * 60_000;
    /**
     * How long a routine drop may stay down before the check scheduled by recordFailure warns.
     */
    private static final long QUIET_GRACE_MS = 10_000;
    /**
     * Extra time past an announced outage length, used both for the delayed warning and for the
     * end of the announced backoff window.
     */
    private static final long ANNOUNCED_GRACE_MS = 15_000;
    // Cap on the backoff step while inside an announced outage window.
    private static final long ANNOUNCED_STEP_MS = 4_000;
    /**
     * Six quiet recoveries inside one hour trigger the flapping warning in noteQuietRecovery.
     */
    private static final long FLAP_WINDOW_MS = 60 * 60_000;
    private static final int FLAP_THRESHOLD = 6;

    private final Supplier<MadsiWSClient> clientFactory;
    private final ScheduledExecutorService executor;
    /**
     * Read and written only inside synchronized methods.
     */
    private long currentDelay = INITIAL_DELAY_MS;
    private volatile boolean running = true;
    /**
     * Set by notePlannedRestart or by a refusal close code; read and cleared by the next
     * scheduleReconnect, so it affects one redial.
     */
    private volatile long plannedRestartDelayMs = 0;
    /**
     * Cleared only by notifyConnected, because noteAnnouncedOutage ignores non-positive values.
     */
    private volatile long announcedOutageMs = 0;

    // Connection-disruption state; mutated only under synchronized methods.
    private int attempts = 0;
    /**
     * Zero means no outage is in progress; several methods use it as that marker.
     */
    private long firstFailureAtMs = 0;
    private long lastSummaryAtMs = 0;
    /**
     * code|reason of the last logged failure, so a repeated failure is not logged again at debug
     * level.
     */
    private String lastSignature = null;
    /**
     * Kept for warnIfStillDown, which runs later without the failure details.
     */
    private int lastCode = -1;
    private String lastReason = null;
    /**
     * Once true, the eventual reconnection is logged at info with attempt count and downtime.
     */
    private boolean warnEmitted = false;
    /**
     * Timestamps of reconnections that never warned, pruned to the last hour.
     */
    private final Deque<Long> quietRecoveries = new ArrayDeque<>();
    // The next drop was a deliberate close: log it plainly instead of warning right away.
    private boolean manualClose = false;
    // The current outage began with a deliberate close.
    private boolean manualOutage = false;

    public ReconnectManager(MadsiWSClient initialClient, Supplier<MadsiWSClient> clientFactory) {
        this.clientFactory = clientFactory;
        // One thread runs all redials and still-down checks in submission order; as a daemon it
        // does not keep the JVM alive.
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Madsi-Reconnect");
            t.setDaemon(true);
            return t;
        });
        initialClient.setOnDisconnect(this::scheduleReconnect);
    }

    public void connect(MadsiWSClient client) {
        try {
            client.connect();
        } catch (Exception e) {
            // A failed connect counts as a failed attempt for backoff and logging.
            recordFailure(-1, e.getMessage());
            scheduleReconnect();
        }
    }

    /** Resets the outage state after a successful connect and logs the reconnection. */
    public synchronized void notifyConnected() {
        this.announcedOutageMs = 0;
        // attempts > 0 means a failure was recorded since the last connect; otherwise there is
        // nothing to report.
        if (attempts > 0) {
            long downtime = firstFailureAtMs > 0 ? System.currentTimeMillis() - firstFailureAtMs : 0;
            if (warnEmitted) {
                LOGGER.info("[Madsi] Reconnected after {} attempt(s) over {} of downtime.",
                        attempts, humanDuration(downtime));
            } else if (manualOutage) {
                LOGGER.info("[Madsi] Reconnected.");
            } else {
                LOGGER.debug("[Madsi] Reconnected after {} attempt(s) over {} of downtime.",
                        attempts, humanDuration(downtime));
                noteQuietRecovery();
            }
        }
        // Resetting currentDelay makes the next outage start again from the 1s step.
        attempts = 0;
        manualOutage = false;
        firstFailureAtMs = 0;
        lastSummaryAtMs = 0;
        lastSignature = null;
        warnEmitted = false;
        currentDelay = INITIAL_DELAY_MS;
    }

    /** Records a failed connect attempt and emits runtime disruption log lines. */
    public synchronized void recordFailure(int closeCode, String closeReason) {
        if (!running) return; // ignored after shutdown
        // The manual flag is consumed here, so noteManualClose affects only the next failure.
        boolean manual = manualClose;
        manualClose = false;
        long now = System.currentTimeMillis();
        attempts++;
        String reason = (closeReason == null || closeReason.isBlank()) ? "no reason given" : closeReason;

        // Refusal codes override backoff. For example, 4001 sets 600000 ms, which bypasses the 60s
        // cap applied in notePlannedRestart; redialDelay then adds up to 10s.
        long hold = refusalHoldMs(closeCode);
        if (hold > 0) plannedRestartDelayMs = hold;

        lastCode = closeCode;
        lastReason = reason;
        // First failure of an outage: start the record and decide between warning now and warning
        // after a grace period.
        if (firstFailureAtMs == 0) {
            firstFailureAtMs = now;
            lastSummaryAtMs = now;
            lastSignature = closeCode + "|" + reason;
            manualOutage = manual;
            if (manual || isRestart(closeCode) || isAbruptDrop(closeCode, closeReason)) {
                // Routine, expected restarts: one quiet note. Still-down-after-grace or a refusal warns.
                if (manual) LOGGER.info("[Madsi] Reconnecting to gateway.relay.example...");
                else LOGGER.debug("[Madsi] Disconnected from gateway.relay.example: {} (code {}).", reason, closeCode);
                // Locals pin this outage; if a later outage has started when the check runs,
                // firstFailureAtMs differs and the check does nothing.
                long announced = announcedOutageMs;
                long failureAt = firstFailureAtMs;
                // For example, an announced 30000 ms gives a check at 45000 ms; with no
                // announcement the check runs at 10000 ms.
                schedule(() -> warnIfStillDown(failureAt), announced > 0 ? announced + ANNOUNCED_GRACE_MS : QUIET_GRACE_MS);
            } else {
                warnDisconnected(closeCode, reason);
            }
            // The first failure is not also considered for a summary.
            return;
        }

        String signature = closeCode + "|" + reason;
        if (!signature.equals(lastSignature)) {
            lastSignature = signature;
            LOGGER.debug("[Madsi] Reconnect attempt {} failed: {} (code {}).", attempts, reason, closeCode);
        }
        // Example: first failure at t=0, failures at 4m (no warning) and at 5m10s (warning,
        // summary time becomes 5m10s); the next warning needs a failure at 10m10s or later.
        if (now - lastSummaryAtMs >= SUMMARY_INTERVAL_MS) {
            lastSummaryAtMs = now;
            warnEmitted = true;
            LOGGER.warn("[Madsi] Still disconnected: {} attempt(s) over {}, last error: {} (code {}). {}",
                    attempts, humanDuration(now - firstFailureAtMs), reason, closeCode, hint(closeCode, reason));
        }
    }

    /**
     * Returns early if shut down, already reconnected, already warned, or if the check belongs to
     * an earlier outage.
     */
    private synchronized void warnIfStillDown(long failureAt) {
        if (!running || firstFailureAtMs == 0 || warnEmitted || firstFailureAtMs != failureAt) return;
        // Reads the announcement at run time, so one that arrives after scheduling still changes
        // the message.
        if (announcedOutageMs > 0) {
            warnEmitted = true;
            LOGGER.warn("[Madsi] Madsi said it would be back in {} but the link is still down after {}. "
                    + "Still retrying; see status.relay.example if it persists.",
                    humanDuration(announcedOutageMs), humanDuration(System.currentTimeMillis() - firstFailureAtMs));
        } else {
            warnDisconnected(lastCode, lastReason);
        }
    }

    /**
     * Called only from synchronized methods, so it may set warnEmitted without its own lock.
     */
    private void warnDisconnected(int code, String reason) {
        warnEmitted = true;
        LOGGER.warn("[Madsi] Disconnected from gateway.relay.example: {} (code {}). {} Retrying with backoff.",
                reason, code, hint(code, reason));
    }

    private void noteQuietRecovery() {
        long now = System.currentTimeMillis();
        quietRecoveries.addLast(now);
        // Sliding one-hour window: entries older than FLAP_WINDOW_MS are dropped from the front.
        while (!quietRecoveries.isEmpty() && now - quietRecoveries.peekFirst() > FLAP_WINDOW_MS) {
            quietRecoveries.removeFirst();
        }
        if (quietRecoveries.size() >= FLAP_THRESHOLD) {
            LOGGER.warn("[Madsi] The link to gateway.relay.example dropped and recovered {} times in the last hour. "
                    + "Each recovered on its own; if it keeps up, see status.relay.example.", quietRecoveries.size());
            // Clearing means the next warning needs six fresh recoveries.
            quietRecoveries.clear();
        }
    }

    /** Marks the next drop as a deliberate close. */
    public synchronized void noteManualClose() {
        this.manualClose = true;
    }

    /** Whether the current outage began less than {@code windowMs} ago and is not announced. */
    public synchronized boolean droppedWithin(long windowMs) {
        return running && firstFailureAtMs > 0 && announcedOutageMs == 0
                && (System.currentTimeMillis() - firstFailureAtMs) < windowMs;
    }

    /** Wait before the next reconnect attempt, in ms, capped at MAX_DELAY_MS; consumed by the next scheduleReconnect(). */
    public synchronized void notePlannedRestart(long delayMs) {
        // Non-positive values are ignored; larger ones are clamped, so 90000 becomes 60000.
        if (delayMs > 0) this.plannedRestartDelayMs = Math.min(delayMs, MAX_DELAY_MS);
    }

    /** Announced outage length in ms; caps the backoff step and delays the still-down warning. */
    public void noteAnnouncedOutage(long outageMs) {
        // Not synchronized; the volatile field carries the value to the scheduler thread.
        if (outageMs > 0) this.announcedOutageMs = outageMs;
    }

    /**
     * Reached from a client's disconnect callback, from connect failures and from failed redials.
     */
    private synchronized void scheduleReconnect() {
        if (!running) return;
        long planned = plannedRestartDelayMs;
        plannedRestartDelayMs = 0;
        // Inside an announced window the step is capped at 4s, so reconnects stay frequent until
        // the announced time plus grace has passed.
        boolean eager = inAnnouncedWindow();
        long base = eager ? Math.min(currentDelay, ANNOUNCED_STEP_MS) : currentDelay;
        // Example: base 8000 with jitter 0.5 gives 4000 + 2000 = 6000 ms.
        long dialMs = redialDelay(base, planned, ThreadLocalRandom.current().nextDouble());
        LOGGER.debug("[Madsi] Reconnecting in {}ms...", dialMs);
        schedule(() -> {
            // Checks again because shutdown may have come during the wait.
            if (!running) return;
            try {
                MadsiWSClient next = clientFactory.get();
                // The new client gets the same callback, so its own drop schedules the next
                // redial.
                next.setOnDisconnect(this::scheduleReconnect);
                next.connect();
            } catch (Exception e) {
                recordFailure(-1, e.getMessage());
                scheduleReconnect();
            }
        }, dialMs);
        // Doubling happens after scheduling, so this redial used the step before doubling, even
        // when a planned delay replaced it.
        currentDelay = Math.min(currentDelay * 2, MAX_DELAY_MS);
    }

    private synchronized boolean inAnnouncedWindow() {
        if (announcedOutageMs == 0) return false;
        // With no failure recorded yet, elapsed is 0, so an announcement made before the drop
        // counts as inside the window.
        long elapsed = firstFailureAtMs == 0 ? 0 : System.currentTimeMillis() - firstFailureAtMs;
        return elapsed < announcedOutageMs + ANNOUNCED_GRACE_MS;
    }

    /** A planned delay gets up to HINT_SPREAD_MS of jitter; otherwise a random delay between half and all of the base. */
    static long redialDelay(long baseMs, long plannedMs, double jitter) {
        // Example: planned 30000 with jitter 0.25 gives 32500. Without a plan, base 1000 gives 500
        // to 1000 ms, and an odd base 1001 gives 500 to 1001 ms.
        if (plannedMs > 0) return plannedMs + Math.round(jitter * HINT_SPREAD_MS);
        long half = baseMs / 2;
        return half + Math.round(jitter * (baseMs - half));
    }

    private void schedule(Runnable task, long delayMs) {
        try {
            // Rejected after shutdownNow; the task is dropped.
            executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // shutting down
        }
    }

    public void shutdown() {
        // The flag is cleared first so callbacks and queued tasks return early; shutdownNow then
        // cancels pending work.
        running = false;
        executor.shutdownNow();
    }

    /** Backoff hold for a close code; 0 = ordinary exponential reconnect. */
    static long refusalHoldMs(int closeCode) {
        return switch (closeCode) {
            case 4001 -> 10 * 60_000L;
            case 4003, 4009 -> 2 * 60_000L;
            default -> 0;
        };
    }

    private static boolean isRestart(int code) {
        // Standard close codes: 1001 going away, 1012 service restart, 1013 try again later.
        return code == 1001 || code == 1012 || code == 1013;
    }

    /** A bare 1006 with no reason. */
    private static boolean isAbruptDrop(int code, String reason) {
        return code == 1006 && (reason == null || reason.isBlank());
    }

    /**
     * Close codes are checked before reason text, and the specific 4003 reason before the general
     * 4003. Reason matching is case-insensitive and first match wins, so "connection refused by
     * gateway" gets the restart hint rather than the refused hint.
     */
    static String hint(int code, String reason) {
        if (code == 4001) {
            return "The token in config/madsi.json was rejected: it was regenerated, or the server "
                    + "was deleted on the dashboard. Paste the current token and restart.";
        }
        if (code == 4003
                && reason != null && reason.contains("not in the Discord server")) {
            return "Madsi is not in this server's Discord server. Add Madsi back to it; the token stays valid.";
        }
        if (code == 4003) {
            return "This server is parked because the plan's server limit went down. Re-enable it on "
                    + "the dashboard's Servers page.";
        }
        if (code == 4009) {
            return "Another server connected with this same token and replaced this one. Each server "
                    + "needs its own token; copying a server folder copies its token too.";
        }
        if (isRestart(code)) {
            return "The gateway proxy restarted; the mod reconnects on its own.";
        }
        if (code == 1009) { // MESSAGE_TOO_BIG
            return "The statistics report was too large for the gateway to accept. "
                    + "Reduce the number of tracked statistics on the dashboard, or update the mod.";
        }
        String r = reason == null ? "" : reason.toLowerCase();
        if (r.contains("504") || r.contains("502") || r.contains("503") || r.contains("gateway")) {
            return "The Madsi gateway is restarting, usually for an update; this clears itself within a minute or two.";
        }
        if (r.contains("401") || r.contains("403") || r.contains("unauthor") || r.contains("forbidden")) {
            return "Authentication was rejected. Check the token in config/madsi.json matches the dashboard.";
        }
        if (r.contains("refused")) {
            return "Connection refused: nothing is listening at that address (bot down or wrong URL).";
        }
        if (r.contains("timed out") || r.contains("timeout")) {
            return "Timed out reaching the gateway. Check network/DNS to gateway.relay.example.";
        }
        if (r.contains("ssl") || r.contains("certificate") || r.contains("handshake")) {
            return "TLS handshake failed: check the gateway certificate.";
        }
        if (r.contains("not found") || r.contains("404")) {
            return "Endpoint not found: the WebSocket path may be wrong.";
        }
        return "Usually a gateway restart. If it lasts more than a few minutes, see status.relay.example "
                + "and check the token in config/madsi.json.";
    }

    /**
     * Truncates rather than rounds. For example, 3725000 ms is 3725 s, which is 62 min, giving "1h
     * 2m"; seconds are dropped once the value reaches an hour.
     */
    private static String humanDuration(long ms) {
        long totalSec = ms / 1000;
        if (totalSec < 60) return totalSec + "s";
        long totalMin = totalSec / 60;
        if (totalMin < 60) return totalMin + "m " + (totalSec % 60) + "s";
        long totalHr = totalMin / 60;
        if (totalHr < 24) return totalHr + "h " + (totalMin % 60) + "m";
        long d = totalHr / 24;
        return d + "d " + (totalHr % 24) + "h";
    }
}
