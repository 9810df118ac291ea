/*
 * Log4j log events of INFO and above go through an appender into a bounded queue, and a daemon
 * timer calls flush every two seconds. When the ready check passes, flush takes up to 50 queued
 * lines, redacts and clamps each one, and passes the batch to the sink. A batch the sink refuses
 * stays in unsent and is offered again, unchanged, before any newer lines are taken. start and
 * stop are synchronized with each other, and stop empties both the queue and the retry batch.
 */
package link.madsi.core.console;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import link.madsi.core.MadsiCore;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards server log lines (Log4j) in batches to a sink. The buffer drops its
 * oldest line when full; a batch the sink refuses is retried on the next flush.
 */
public class ConsoleForwarder {

    private static final Logger LOGGER = LoggerFactory.getLogger("madsi");
    /**
     * Queue capacity; once it is full, each new line pushes out the oldest, so at most 2000 lines
     * wait while the sink is not ready.
     */
    private static final int MAX_BUFFER = 2000;
    private static final int MAX_LINES_PER_FLUSH = 50;
    /**
     * Each line is passed to MadsiCore.clamp with this limit after redaction, in flush rather than
     * in the appender.
     */
    static final int MAX_LINE = 2000;

    private static final long FLUSH_INTERVAL_MS = 2000;

    private final ArrayBlockingQueue<String> buffer = new ArrayBlockingQueue<>(MAX_BUFFER);
    private final BooleanSupplier ready;
    private final Predicate<List<String>> sink;
    /**
     * Volatile because the timer thread writes it in flush and stop clears it from another thread;
     * a non-empty list means the last batch was refused.
     */
    private volatile List<String> unsent = List.of();
    private AbstractAppender appender;
    private Timer flushTimer;

    public ConsoleForwarder(BooleanSupplier ready, Predicate<List<String>> sink) {
        this.ready = ready;
        this.sink = sink;
    }

    /** Attaches the appender to the root logger and starts the flush timer; any failure is only logged. */
    public synchronized void start() {
        // A second start while already running does nothing.
        if (appender != null) return;
        try {
            appender = new AbstractAppender("MadsiConsole", null, null, true, Property.EMPTY_ARRAY) {
                @Override
                public void append(LogEvent event) {
                    if (!forwards(event.getLevel())) return;
                    String line = "[" + event.getLevel().name() + "] "
                        + event.getMessage().getFormattedMessage();
                    // Loops rather than polling once, since another logging thread may take the
                    // freed slot before this offer runs.
                    while (!buffer.offer(line)) {
                        buffer.poll();
                    }
                }
            };
            appender.start();
            ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).addAppender(appender);
            flushTimer = new Timer("Madsi-Console", true);
            flushTimer.scheduleAtFixedRate(new TimerTask() {
                @Override public void run() {
                    try { flush(); }
                    catch (RuntimeException e) {
                        LOGGER.debug("[Madsi] Console flush failed: {}", e.toString());
                    }
                }
            }, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS);
            LOGGER.info("[Madsi] Console forwarding started");
        } catch (Throwable e) {
            LOGGER.warn("[Madsi] Console forwarding unavailable: {}", e.getMessage());
            // Cleared so that a later start call tries again.
            appender = null;
        }
    }

    /** INFO and more severe levels are forwarded; DEBUG and TRACE are not. */
    static boolean forwards(Level level) {
        return level.isMoreSpecificThan(Level.INFO);
    }

    /** Stops the timer, detaches the appender and drops anything not yet sent. */
    public synchronized void stop() {
        if (flushTimer != null) {
            flushTimer.cancel();
            flushTimer = null;
        }
        if (appender != null) {
            try {
                ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).removeAppender(appender);
                appender.stop();
            } catch (Throwable ignored) {}
            appender = null;
        }
        buffer.clear();
        this.unsent = List.of();
    }

    void flush() {
        List<String> batch = unsent;
        if (batch.isEmpty() && buffer.isEmpty()) return;
        // While not ready, nothing is taken from the queue, so lines keep collecting up to the
        // cap.
        if (!ready.getAsBoolean()) return;

        if (batch.isEmpty()) {
            batch = new ArrayList<>();
            for (int i = 0; i < MAX_LINES_PER_FLUSH; i++) {
                String l = buffer.poll();
                if (l == null) break;
                batch.add(MadsiCore.clamp(MadsiCore.redactSensitive(l), MAX_LINE));
            }
            if (batch.isEmpty()) return;
        }
        // Stored before the sink is called, so a refusal or an exception (caught in the timer
        // task) leaves the batch to be retried on the next flush.
        unsent = batch;
        if (sink.test(batch)) unsent = List.of();
    }
}
