// Part of the stand-in for Minecraft's dedicated server plus Fabric Loader: stand-in players.
// A console line "@<action> <name> ..." does what a client would make the server do: connect and
// join, chat, send a command, die, earn an advancement, leave. Each goes the vanilla way through
// the stand-in objects and fires the Fabric API events at the points Fabric fires them.
package link.madsi.stubs.server;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStackTemplate;

final class PlayerActions {
    /** The handshake's protocol number; nothing here reads it. */
    private static final int PROTOCOL = 774;
    private static final AtomicInteger PORTS = new AtomicInteger(50000);
    private static final PacketSender SENDER = new PacketSender() {};
    /** One advancement per kind and title, so that a second award of it finds it done. */
    private static final Map<String, AdvancementHolder> ADVANCEMENTS = new ConcurrentHashMap<>();

    private PlayerActions() {}

    static void run(StandInServer server, String line) {
        String[] words = line.split("\\s+", 3);
        String action = words[0].toLowerCase(Locale.ROOT);
        if (words.length < 2) {
            usage(action);
            return;
        }
        String name = words[1];
        String rest = words.length > 2 ? words[2] : "";
        switch (action) {
            case "join" -> join(server, name, rest, false);
            case "bot" -> join(server, name, rest, true);
            default -> {
                ServerPlayer player = server.getPlayerList().getPlayerByName(name);
                if (player == null) {
                    StandInServer.LOGGER.warn("No player {} is online", name);
                    return;
                }
                switch (action) {
                    case "chat" -> chat(server, player, rest);
                    case "me" -> player.connection.handleSignedChatCommand(new ServerboundChatCommandSignedPacket("me " + rest));
                    case "cmd" -> player.connection.handleChatCommand(new ServerboundChatCommandPacket(
                            rest.startsWith("/") ? rest.substring(1) : rest));
                    case "death" -> death(server, player, rest);
                    case "adv" -> advancement(server, player, rest);
                    case "leave" -> player.connection.disconnect(Component.literal("Disconnected"));
                    case "flag" -> Anticheat.flag(player, rest);
                    case "punish" -> Anticheat.punish(server, player, rest);
                    default -> usage(action);
                }
            }
        }
    }

    private static void usage(String action) {
        StandInServer.LOGGER.warn("Unknown stand-in action @{}: @join <name> [host[:port]], @bot <name>, "
                + "@chat <name> <text>, @me <name> <text>, @cmd <name> <command>, @death <name> [cause [killer]], "
                + "@adv <name> [task|goal|challenge] <title>, @leave <name>; with --grim: @flag <name> <check>, "
                + "@punish <name> <check> <command>", action);
    }

    /** Handshake (the address typed in the client), login check, then in the world and Fabric's JOIN. */
    private static void join(StandInServer server, String name, String address, boolean bot) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            StandInServer.LOGGER.warn("{} is already online", name);
            return;
        }
        GameProfile profile = new GameProfile(ConsoleCommands.offlineId(name), name);
        InetSocketAddress from = new InetSocketAddress("127.0.0.1", PORTS.getAndIncrement());
        Connection connection = new Connection();
        ServerPlayer player;
        if (bot) {
            player = new Hosted.Bot(server, profile);
        } else {
            String host = address.isBlank() ? "localhost" : address.strip();
            int port = 25565;
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(']') < colon) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            new Hosted.Handshake(server, connection).handleIntention(
                    new ClientIntentionPacket(PROTOCOL, host, port, ClientIntent.LOGIN));
            Component refused = server.getPlayerList().canPlayerLogin(from, new NameAndId(profile));
            if (refused != null) {
                connection.disconnect(refused);
                System.out.println("[to " + name + "] Disconnected: " + refused.getString());
                StandInServer.LOGGER.info("Disconnecting {} ({}): {}", name, from, refused.getString());
                return;
            }
            player = new Hosted.Player(server, profile);
        }
        server.getPlayerList().placeNewPlayer(connection, player);
        PlayerFiles.loadStats(server, player);
        StandInServer.LOGGER.info("{}[{}] logged in", name, bot ? "local" : from);
        server.getPlayerList().broadcastSystemMessage(Component.literal(name + " joined the game"), false);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, SENDER, server);
    }

    /** ALLOW_CHAT_MESSAGE may cancel; else the line is broadcast and CHAT_MESSAGE fires. */
    private static void chat(StandInServer server, ServerPlayer player, String text) {
        PlayerChatMessage message = PlayerChatMessage.system(text);
        ChatType.Bound bound = ChatType.bind(ChatType.CHAT, player.getName());
        if (!ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, player, bound)) return;
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("<" + player.getGameProfile().name() + "> " + text), false);
        ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(message, player, bound);
    }

    /**
     * The damage is recorded (cause = the death.attack.&lt;cause&gt; message, killer = an online player
     * or a mob of that name), the player dies, then Fabric's AFTER_DEATH fires.
     */
    private static void death(StandInServer server, ServerPlayer player, String rest) {
        String[] words = rest.isBlank() ? new String[0] : rest.strip().split("\\s+", 2);
        DamageSource source = new DamageSource("generic", null);
        if (words.length > 0) {
            Entity killer = null;
            if (words.length > 1) {
                killer = server.getPlayerList().getPlayerByName(words[1]);
                if (killer == null) killer = mob(words[1]);
            }
            source = new DamageSource(words[0], killer);
            player.hurt(source);
        }
        player.die(source);
        PlayerFiles.award(player, PlayerFiles.custom("deaths"), 1);
        if (source.attacker() instanceof ServerPlayer killer) PlayerFiles.award(killer, PlayerFiles.custom("player_kills"), 1);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(player, source);
    }

    private static Entity mob(String name) {
        return new Entity(UUID.randomUUID()) {
            @Override
            public Component getName() {
                return Component.literal(name);
            }
        };
    }

    /** One criterion, so the first award finishes it; it announces to chat. */
    private static void advancement(StandInServer server, ServerPlayer player, String rest) {
        String[] words = rest.strip().split("\\s+", 2);
        AdvancementType type = AdvancementType.TASK;
        String title = rest.strip();
        if (words.length == 2) {
            for (AdvancementType t : AdvancementType.values()) {
                if (t.name().equalsIgnoreCase(words[0])) {
                    type = t;
                    title = words[1];
                }
            }
        }
        if (title.isEmpty()) {
            usage("adv");
            return;
        }
        AdvancementType kind = type;
        String shown = title;
        AdvancementHolder holder = ADVANCEMENTS.computeIfAbsent(kind + "/" + shown, key -> {
            String item = kind == AdvancementType.TASK ? "crafting_table" : "diamond";
            Optional<net.minecraft.world.item.Item> icon = BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(item));
            DisplayInfo display = new DisplayInfo(new ItemStackTemplate(new Holder.Direct<>(icon.orElseThrow()), 1),
                    Component.literal(shown), Component.literal(""), kind, true);
            String path = "stand_in/" + shown.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]+", "_");
            return new AdvancementHolder(Identifier.withDefaultNamespace(path),
                    new Advancement(Optional.of(display), Set.of("done")));
        });
        if (!server.advancements(player).award(holder, "done")) {
            StandInServer.LOGGER.info("{} already has the advancement [{}]", player.getGameProfile().name(), shown);
        }
    }
}
