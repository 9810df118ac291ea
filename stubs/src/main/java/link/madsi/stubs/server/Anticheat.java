// Part of the stand-in for Minecraft's dedicated server plus Fabric Loader: the Grim anticheat, when
// the server is started with --grim. It publishes the Grim API stand-in, as Grim does once it is up,
// and turns @flag and @punish into the events Grim posts; a punishment Grim lets through runs its
// command as the server (not as typed console input), as Grim does.
package link.madsi.stubs.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ac.grim.grimac.api.AbstractCheck;
import ac.grim.grimac.api.GrimAPIProvider;
import ac.grim.grimac.api.GrimAbstractAPI;
import ac.grim.grimac.api.GrimUser;
import ac.grim.grimac.api.event.events.CommandExecuteEvent;
import ac.grim.grimac.api.event.events.FlagEvent;

import net.minecraft.server.level.ServerPlayer;

final class Anticheat {
    private static GrimAbstractAPI api;
    /** Violations by player and check. */
    private static final Map<String, Integer> VIOLATIONS = new ConcurrentHashMap<>();

    private Anticheat() {}

    static void start() {
        api = new GrimAbstractAPI();
        GrimAPIProvider.init(api);
    }

    static boolean running() {
        return api != null;
    }

    /** A flag is posted with the violations so far, then counted. */
    static void flag(ServerPlayer player, String check) {
        if (!usable(check, "@flag <name> <check>")) return;
        String key = player.getUUID() + "/" + check;
        int violations = VIOLATIONS.getOrDefault(key, 0);
        FlagEvent event = new FlagEvent(user(player), check(check, violations));
        api.getEventBus().post(event);
        if (!event.isCancelled()) VIOLATIONS.put(key, violations + 1);
        StandInServer.LOGGER.info("[grim] {} failed {} (x{})", player.getGameProfile().name(), check, violations + 1);
    }

    static void punish(StandInServer server, ServerPlayer player, String rest) {
        String[] words = rest.strip().split("\\s+", 2);
        if (!usable(words.length == 2 ? words[0] : "", "@punish <name> <check> <command>")) return;
        String check = words[0];
        String command = words[1];
        int violations = VIOLATIONS.getOrDefault(player.getUUID() + "/" + check, 0);
        CommandExecuteEvent event = new CommandExecuteEvent(user(player), check(check, violations), command);
        api.getEventBus().post(event);
        if (event.isCancelled()) return;
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    private static boolean usable(String check, String usage) {
        if (api == null) {
            StandInServer.LOGGER.warn("The Grim stand-in runs only when the server is started with --grim");
            return false;
        }
        if (check.isBlank()) {
            StandInServer.LOGGER.warn("Usage: {}", usage);
            return false;
        }
        return true;
    }

    private static GrimUser user(ServerPlayer player) {
        UUID id = player.getUUID();
        String name = player.getGameProfile().name();
        return new GrimUser() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    private static AbstractCheck check(String name, int violations) {
        return new AbstractCheck() {
            @Override
            public String getCheckName() {
                return name;
            }

            @Override
            public double getViolations() {
                return violations;
            }
        };
    }
}
