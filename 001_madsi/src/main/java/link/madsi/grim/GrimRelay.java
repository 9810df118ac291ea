package link.madsi.grim;

import ac.grim.grimac.api.AbstractCheck;
import ac.grim.grimac.api.GrimAPIProvider;
import ac.grim.grimac.api.event.EventBus;
import ac.grim.grimac.api.event.events.CommandExecuteEvent;
import ac.grim.grimac.api.event.events.FlagEvent;
import ac.grim.grimac.api.plugin.GrimPlugin;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import link.madsi.core.AnticheatRelay;
import link.madsi.core.MadsiCore;

/**
 * Subscribes to Grim's event bus and forwards its flags and punishment
 * commands to the core. This is the class that needs Grim's classes at run
 * time.
 */
public final class GrimRelay {
    /** True once the event bus is subscribed. */
    private static volatile boolean hooked;

    private GrimRelay() {
    }

    public static boolean hooked() {
        return hooked;
    }

    /**
     * Subscribes to Grim's event bus once Grim's API becomes available.
     *
     * @param plugin the object Grim resolves to its {@code GrimPlugin}
     * @param core   supplier for the live core; may return {@code null}
     * @param bans   receives the player's UUID and the punishment command
     */
    public static void hook(Object plugin, Supplier<MadsiCore> core,
            BiConsumer<String, String> bans) {
        // The callback runs whenever Grim's API becomes ready, possibly on another thread; that is
        // why hooked is volatile.
        GrimAPIProvider.getAsync().thenAccept(api -> {
            try {
                // hooked is set only after both subscriptions succeed. If the second one throws,
                // the first stays live while hooked remains false.
                subscribe(api.getEventBus(), api.getGrimPlugin(plugin), core, bans);
                hooked = true;
                MadsiCore.LOGGER.info("[Madsi] Relaying Grim's flags and punishments");
            } catch (LinkageError | RuntimeException e) {
                MadsiCore.LOGGER.warn("[Madsi] This Grim is too old for Madsi to relay its flags: {}", e.toString());
            }
        });
    }

    private static void subscribe(EventBus bus, GrimPlugin plugin,
            Supplier<MadsiCore> core, BiConsumer<String, String> bans) {
        bus.subscribe(plugin, FlagEvent.class, event -> {
            MadsiCore c = core.get();
            // If there is no core or the flag was cancelled, nothing is sent.
            if (c == null || event.isCancelled()) return;
            var user = event.getUser();
            // Reports one more than the check's current count, so it sends 2.0 when
            // getViolations() returns 1.
            c.onAnticheatFlag("grim", user.getUniqueId().toString(), user.getName(),
                    name(event.getCheck()), event.getCheck().getViolations() + 1.0);
        });
        bus.subscribe(plugin, CommandExecuteEvent.class, event -> {
            // Only uncancelled commands that count as punishments are relayed.
            MadsiCore c = core.get();
            String command = event.getCommand();
            if (c == null || event.isCancelled() || command == null
                    || !AnticheatRelay.isPunishment(command)) return;
            var user = event.getUser();
            String uuid = user.getUniqueId().toString();
            // bans runs before the core is notified, so it still runs if onAnticheatPunish throws.
            bans.accept(uuid, command);
            c.onAnticheatPunish("grim", uuid, user.getName(),
                    name(event.getCheck()), command);
        });
    }

    /** The check's configured name, falling back to its implementation name. */
    private static String name(AbstractCheck check) {
        String n = check.getCheckName();
        // getCheckName may be null, and the simple class name keeps the report labelled.
        return n != null ? n : check.getClass().getSimpleName();
    }
}
