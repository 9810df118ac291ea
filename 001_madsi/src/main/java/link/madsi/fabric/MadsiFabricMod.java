/*
 * Boots the shared core when the server mod initializes, registers commands with a permission
 * checker found by reflection, and hooks Grim when that mod is present. Chat, emote, join, leave
 * and death listeners are only registered once the server has started. Those listeners, and
 * onAdvancement, turn each event into a call on ModdedHooks.core(); all but the join listener do
 * nothing while that is null. A death message travels through two static fields: stashDeathMessage
 * must run before the AFTER_DEATH callback for the same player object for its text to be used.
 */
package link.madsi.fabric;

import link.madsi.fabric.mixin.CommandSourceStackAccessor;
import link.madsi.fabric.mixin.ServerCommonPacketListenerImplAccessor;
import link.madsi.grim.GrimRelay;
import link.madsi.modded.ModdedCommands;
import link.madsi.modded.ModdedHooks;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ChatType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point wiring the shared {@link link.madsi.core.MadsiCore} into Fabric's
 * dedicated-server lifecycle. Everything it observes flows to the shared
 * {@link link.madsi.core.MadsiCore} through {@link ModdedHooks} and the
 * {@link FabricPlatformAdapter}.
 */
public class MadsiFabricMod implements DedicatedServerModInitializer {

    /**
     * Names the logger, looks up this mod's container for Grim, and is the namespace of the late
     * chat phase.
     */
    public static final String MOD_ID = "madsi";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Guards registerEvents: a second SERVER_STARTED in the same process would otherwise register
     * every listener again, and each chat, leave and death would reach the core twice.
     */
    private boolean handlersRegistered;

    // Set by stashDeathMessage and consumed by the next AFTER_DEATH callback.
    // Matched by identity so a stale value can never attach to the wrong player.
    private static ServerPlayer pendingDeathPlayer;
    private static String pendingDeathMessage;

    @Override
    public void onInitializeServer() {
        LOGGER.info("[Madsi] Initializing...");

        // The source extractor answers null for any source not carrying the mixin accessor. The
        // vanish check is built only when the "vanish" mod is loaded, so otherwise null is passed.
        ModdedHooks.boot(FabricLoader.getInstance().getGameDir(), FakePlayer.class,
                source -> source instanceof CommandSourceStackAccessor a ? a.madsi$source() : null,
                FabricLoader.getInstance().isModLoaded("vanish")
                        ? ModdedHooks.vanishCheck("me.drex.vanish.api.VanishAPI", Entity.class) : null);

        // Resolved once here, so the lambda below reuses the same checker on every command
        // registration.
        ModdedCommands.Permits permits = permissionsApi();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                ModdedCommands.register(dispatcher, permits));

        if (FabricLoader.getInstance().isModLoaded("grimac")) {
            try {
                // The command callback handed to the relay does nothing. A Grim build without the
                // classes or methods the relay links against fails here with a LinkageError, which
                // is only logged so startup continues.
                GrimRelay.hook(FabricLoader.getInstance().getModContainer(MOD_ID).orElseThrow(),
                        ModdedHooks::core, (uuid, command) -> {});
            } catch (LinkageError e) {
                LOGGER.warn("[Madsi] This Grim is too old for Madsi to relay its flags: {}",
                        e.toString());
            }
        }

        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ModdedHooks.stopping());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ModdedHooks.stopped(FabricLoader.getInstance().getGameDir()));

        LOGGER.info("[Madsi] Initialized successfully");
    }

    /**
     * Looks up Fabric Permissions API's {@code check} by reflection, so a
     * server without that mod never loads one of its classes. Without it,
     * every check answers its fallback.
     */
    private static ModdedCommands.Permits permissionsApi() {
        try {
            Class<?> api = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
            // The first public method named check that takes (a CommandSourceStack or a supertype
            // of it, String, boolean) is used. When no method matches, the loop ends and the
            // fallback checker below is returned.
            for (java.lang.reflect.Method method : api.getMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (method.getName().equals("check") && params.length == 3
                        && params[0].isAssignableFrom(CommandSourceStack.class)
                        && params[1] == String.class && params[2] == boolean.class) {
                    return (source, node, fallback) -> {
                        try {
                            // Static method, so the receiver is null; the Boolean result is
                            // unboxed. Any reflective failure, including check itself throwing,
                            // answers the fallback.
                            return (Boolean) method.invoke(null, source, node, fallback);
                        } catch (ReflectiveOperationException e) {
                            return fallback;
                        }
                    };
                }
            }
        } catch (ClassNotFoundException | LinkageError ignored) {
            // no Fabric Permissions API on this server; the fallback answers
        }
        return (source, node, fallback) -> fallback;
    }

    private void onServerStarted(MinecraftServer server) {
        if (!handlersRegistered) {
            registerEvents();
            handlersRegistered = true;
        }
        // A fresh platform adapter is built for each server start, while listeners persist from
        // the first start.
        ModdedHooks.started(server, new FabricPlatformAdapter(server));
    }

    private void registerEvents() {
        // Chat from ranked players is cancelled here and rendered by the core
        // instead; this phase runs after the default phase.
        Identifier latePhase = Identifier.fromNamespaceAndPath(MOD_ID, "late");
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.addPhaseOrdering(Event.DEFAULT_PHASE, latePhase);
        // Returning true lets vanilla broadcast the message; returning false cancels it.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register(latePhase, (message, sender, params) -> {
            if (ModdedHooks.core() == null) return true;
            String uuid = sender.getStringUUID();
            // Unranked players pass through here. Their broadcast message is then reported by
            // CHAT_MESSAGE below, so each message reaches onPlayerChat once, either here or there.
            if (ModdedHooks.core().rankFor(uuid) == null) return true;
            String name = sender.getName().getString();
            String text = message.decoratedContent().getString();
            ModdedHooks.core().onPlayerChat(uuid, name, text, false, ModdedHooks.isVanished(sender));
            // The core draws the ranked line itself, replacing the cancelled vanilla broadcast.
            ModdedHooks.core().renderRankedChat(uuid, name, text, false);
            return false;
        });

        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            if (ModdedHooks.core() == null) return;
            ModdedHooks.core().onPlayerChat(sender.getStringUUID(), sender.getName().getString(),
                    message.decoratedContent().getString(), false, ModdedHooks.isVanished(sender));
        });

        ServerMessageEvents.COMMAND_MESSAGE.register((message, source, params) -> {
            if (ModdedHooks.core() == null) return;
            // Only /me emotes are reported, with the emote flag set to true; other command
            // messages are ignored.
            if (!params.chatType().is(ChatType.EMOTE_COMMAND)) return;
            ServerPlayer sender = ModdedHooks.typedBy(source);
            // Nothing is reported when typedBy finds no player behind the source.
            if (sender == null) return;
            ModdedHooks.core().onPlayerChat(sender.getStringUUID(), sender.getName().getString(),
                    message.decoratedContent().getString(), true, ModdedHooks.isVanished(sender));
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                ModdedHooks.joined(handler.player,
                        handler instanceof ServerCommonPacketListenerImplAccessor a ? a.madsi$connection() : null));

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            if (ModdedHooks.core() == null) return;
            ServerPlayer player = handler.player;
            ModdedHooks.core().onPlayerLeave(player.getStringUUID(), player.getName().getString());
        });

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            if (ModdedHooks.core() == null) return;
            if (!(entity instanceof ServerPlayer player)) return;
            // Taken before the bot check, so a message stashed for a bot is still cleared rather
            // than left for a later death.
            String deathMessage = takeDeathMessage(player);
            if (ModdedHooks.isBot(player)) return;
            ModdedHooks.core().onPlayerDeath(player.getStringUUID(), player.getName().getString(),
                    deathMessage != null ? deathMessage : player.getCombatTracker().getDeathMessage().getString());
        });
    }

    /**
     * Stores a death message for the given player; the next death callback
     * for that player reports it in place of the combat tracker's line.
     */
    public static void stashDeathMessage(ServerPlayer player, String deathMessage) {
        // A single slot: a second stash before any death replaces the first.
        pendingDeathPlayer = player;
        pendingDeathMessage = deathMessage;
    }

    private static String takeDeathMessage(ServerPlayer player) {
        // Compared by reference. Both fields are cleared whether or not the player matched, so a
        // stash for another player is dropped.
        String deathMessage = pendingDeathPlayer == player ? pendingDeathMessage : null;
        pendingDeathPlayer = null;
        pendingDeathMessage = null;
        return deathMessage;
    }

    /**
     * Forwards an awarded advancement to {@link link.madsi.core.MadsiCore},
     * skipping bots.
     */
    public static void onAdvancement(ServerPlayer player,
                                     net.minecraft.advancements.DisplayInfo display) {
        link.madsi.core.MadsiCore core = ModdedHooks.core();
        if (core == null || ModdedHooks.isBot(player)) return;
        // The icon's registry key as text, such as "minecraft:diamond".
        String iconItem = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(display.icon().item().value()).toString();
        // The frame type name is lowercased, so CHALLENGE is sent as "challenge".
        core.onPlayerAdvancement(player.getStringUUID(), player.getName().getString(),
                display.title().getString(), display.description().getString(),
                display.type().name().toLowerCase(), iconItem);
    }
}
