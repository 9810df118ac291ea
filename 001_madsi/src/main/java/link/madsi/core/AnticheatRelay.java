package link.madsi.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import link.madsi.core.chat.CommandLines;

/**
 * Decides which anticheat flags and punishment commands are relayed, as configured by the
 * control plane.
 *
 * <p>Flags pass two gates: a violation-level bar ({@code flagMinVl}, overridable per check via
 * {@code checkMinVl}) and a per-(player, check) cooldown.</p>
 */
public final class AnticheatRelay {
    /**
     * One immutable snapshot, swapped whole, so a reader never sees thresholds from two different
     * configurations.
     */
    private record Settings(double flagMinVl, Map<String, Double> checkMinVl, boolean punishments) {}

    /** Cooldown between relayed flags of the same check for the same player. */
    static final long FLAG_GAP_MS = 10_000;
    /** How long a noted punishment stays attributable to its source. */
    static final long PUNISH_BAN_MS = 5_000;

    /** Command verbs counted as punishments; {@code warn} is not one of them. */
    private static final Set<String> PUNISH_VERBS = Set.of("kick", "ban", "tempban", "ban-ip", "banip", "ipban", "tempbanip", "tempipban");

    /**
     * Null means the relay is off. Readers copy it into a local once, so a concurrent apply()
     * can't change it halfway through a call.
     */
    private volatile Settings settings;
    /**
     * Keyed by player, a newline, then the lowercased check. The value is the time of the last
     * flag that shipped for that key.
     */
    private final Map<String, Long> lastFlag = new ConcurrentHashMap<>();

    /** player -> {punishing source, ms} of the latest noted punishment. */
    private record Punished(String by, long atMs) {}
    private final Map<String, Punished> punished = new ConcurrentHashMap<>();

    /** Applies relay settings; missing, disabled or malformed settings switch the relay off. */
    void apply(JsonElement anticheat) {
        if (anticheat == null || !anticheat.isJsonObject()) { settings = null; return; }
        JsonObject object = anticheat.getAsJsonObject();
        try {
            // The "enabled" key must be present and true. Without it, the other keys are never
            // read.
            if (!object.has("enabled") || !object.get("enabled").getAsBoolean()) { settings = null; return; }
            Map<String, Double> checks = new HashMap<>();
            if (object.has("checkMinVl") && object.get("checkMinVl").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("checkMinVl").entrySet()) {
                    // Non-primitive values are skipped. A primitive that isn't a number throws,
                    // and the catch below turns the whole relay off. Keys that differ only in case
                    // collapse into one key, and the last one iterated wins.
                    if (entry.getValue().isJsonPrimitive()) {
                        checks.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().getAsDouble());
                    }
                }
            }
            // With no flagMinVl, the bar is Double.MAX_VALUE, so in practice only checks with
            // their own checkMinVl entry ship.
            settings = new Settings(
                object.has("flagMinVl") ? object.get("flagMinVl").getAsDouble() : Double.MAX_VALUE,
                Map.copyOf(checks),
                object.has("punishments") && object.get("punishments").getAsBoolean());
        } catch (RuntimeException invalid) {
            settings = null; // malformed settings: stay off rather than half-configured
        }
    }

    /** Whether a flag from {@code check} should ship. Applies the gates and stamps the cooldown. */
    boolean passFlag(String player, String check, double vl, long nowMs) {
        Settings current = settings;
        if (current == null) return false;
        String checkKey = check.toLowerCase(Locale.ROOT);
        // Example: with flagMinVl 5 and checkMinVl {speed: 10}, a "Speed" flag at vl 7 is dropped,
        // while another check at vl 7 passes this gate.
        if (vl < current.checkMinVl().getOrDefault(checkKey, current.flagMinVl())) return false;
        // Pruning starts only past 1,000 keys and removes expired stamps only, so keys still in
        // cooldown can keep the map above that size.
        if (lastFlag.size() > 1_000) lastFlag.values().removeIf(last -> nowMs - last >= FLAG_GAP_MS);
        // The lambda can't assign a local variable, so it reports through this one-element array.
        boolean[] ship = {false};
        // compute() is atomic per key, so when the same player and check race, only one call
        // ships.
        lastFlag.compute(player + "\n" + checkKey, (key, last) -> {
            // A suppressed flag keeps the old stamp and does not extend the window. Example:
            // shipped at 0, dropped at 9,000, shipped at 10,000.
            if (last != null && nowMs - last < FLAG_GAP_MS) return last;
            ship[0] = true;
            return nowMs;
        });
        return ship[0];
    }

    /** Whether punishment commands are relayed. */
    boolean relaysPunishments() {
        Settings current = settings;
        return current != null && current.punishments();
    }

    /** Whether the command's verb, with any namespace prefix stripped, is a punishment verb. */
    public static boolean isPunishment(String command) {
        String verb = CommandLines.verb(command);
        // Without a colon, indexOf gives -1 and the whole verb is used. Only the text up to the
        // first colon is stripped, so "minecraft:ban" becomes "ban".
        return PUNISH_VERBS.contains(verb.substring(verb.indexOf(':') + 1));
    }

    /** Records a punishment against {@code player} by {@code by}, dropping stale ones. */
    void notePunished(String player, String by, long nowMs) {
        // Stale entries are pruned on every note; punishedBy() also checks the age, so an expired
        // entry is never returned.
        punished.values().removeIf(p -> nowMs - p.atMs() >= PUNISH_BAN_MS);
        // A newer punishment of the same player replaces the earlier one.
        punished.put(player, new Punished(by, nowMs));
    }

    /** The source of a punishment against {@code player} noted within PUNISH_BAN_MS, or null. */
    String punishedBy(String player, long nowMs) {
        Punished punishment = punished.get(player);
        // The window is strict: exactly PUNISH_BAN_MS after the note, the result is already null.
        return (punishment != null && nowMs - punishment.atMs() < PUNISH_BAN_MS) ? punishment.by() : null;
    }
}
