package link.madsi.modded;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import link.madsi.core.MadsiConfig;
import link.madsi.core.MadsiCore;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.update.PackInstaller;
import link.madsi.core.update.UpdateChecker;
import link.madsi.core.world.WorldStore;
import link.madsi.core.world.WorldSwap;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.notifications.EmptyNotificationService;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.server.rcon.RconConsoleSource;

/**
 * The MC-event → {@link MadsiCore} bridge shared by the loaders. Each mixin
 * keeps its injection point and calls the matching static here.
 */
public final class ModdedHooks {

	/** The loader's fake player class; its instances count as bots. */
	private static Class<?> fakePlayer;
	/** Reads the command source behind a command source stack. */
	private static Function<CommandSourceStack, CommandSource> sourceOf;
	/** A vanish mod's isVanished check, or null when none is installed. */
	private static Method vanishCheck;

	private static MadsiCore core;
	private static MinecraftServer server;

	private ModdedHooks() {}

	/**
	 * Stores the loader's hooks, loads the config and recovers whatever an
	 * earlier run left pending.
	 */
	public static void boot(Path dir, Class<?> fakePlayer,
	                        Function<CommandSourceStack, CommandSource> sourceOf,
	                        Method vanishCheck) {
		ModdedHooks.fakePlayer = fakePlayer;
		ModdedHooks.sourceOf = sourceOf;
		ModdedHooks.vanishCheck = vanishCheck;
		// Loaded here so started() can build the core with it.
		config = MadsiConfig.load();
		MadsiCore.recoverAtBoot(dir, dir,
			PackInstaller.applyPending(dir));
	}

	/** The loaded core, null before the server has started. */
	public static MadsiCore core() {
		return core;
	}

	/** Loaded once at boot. */
	private static MadsiConfig config;

	/**
	 * Called once the server is up: reports the hooks that did not apply,
	 * builds the core and starts the update checks.
	 */
	public static void started(MinecraftServer mcServer,
	                           PlatformAdapter platform) {
		server = mcServer;
		// Must run before lost(), whose result is cached; a target not yet loaded would count as
		// lost.
		MixinHealth.loadTargets(ModdedHooks.class.getClassLoader());
		for (String feature : MixinHealth.lost()) {
			MadsiCore.LOGGER.warn("[Madsi] A hook Madsi needs did not apply (another mod"
				+ " most likely changes the same code): {}. The rest of Madsi works, and"
				+ " the server's Status page on the dashboard shows this too.",
				MixinHealth.WITHOUT.get(feature));
		}
		// Until this point core() is null and every hook returns early.
		core = new MadsiCore(config, platform);
		server.notificationManager().registerService(new EmptyNotificationService() {
			@Override
			public void playerRemovedFromAllowlist(NameAndId user) {
				// Read at call time, so a removal before the core exists is ignored.
				MadsiCore core = ModdedHooks.core();
				if (core != null) core.onWhitelistRemoved(user.id().toString());
			}
		});
		UpdateChecker.startPeriodicChecks(core);
		core.onServerStarted();
	}

	/** Tells the core the server is stopping. */
	public static void stopping() {
		// Does nothing when the server never got as far as started().
		if (core != null) core.onServerStopping(true, server.isRunning());
	}

	/** Applies a pending update and any queued world change once the server has stopped. */
	public static void stopped(Path dir) {
		// The update is applied first, then queued world changes, then the swap.
		PackInstaller.applyPending(dir);
		WorldStore.applyPending(dir, false);
		WorldSwap.run(dir, false);
	}

	public static void joined(ServerPlayer player, Connection connection) {
		if (core == null) return;
		// The address the player joined with, recorded at the handshake.
		String host = connection != null ? loginHosts.remove(connection) : null;
		if (host != null) core.onServerAddress(host);
		core.onPlayerJoin(
		                     player.getStringUUID(), player.getName().getString(),
		                     isBot(player));
	}

	/** A fake player of the loader or a Carpet bot. */
	public static boolean isBot(ServerPlayer player) {
		// boot must have run first, or fakePlayer is null and this throws; Carpet bots are matched
		// by package.
		return fakePlayer.isInstance(player)
			|| player.getClass().getName().startsWith("carpet.");
	}

	/**
	 * Another mod's {@code isVanished} by name, so that Madsi still loads
	 * where that mod is missing.
	 */
	public static Method vanishCheck(String owner, Class<?> player) {
		try {
			// LinkageError covers a class present but built against something else.
			return Class.forName(owner).getMethod("isVanished", player);
		} catch (ReflectiveOperationException | LinkageError e) {
			MadsiCore.LOGGER.warn("[Madsi] A vanish mod is installed, but not a"
				+ " version Madsi can read");
			return null;
		}
	}

	public static boolean isVanished(ServerPlayer player) {
		if (vanishCheck == null) return false;
		try {
			// isVanished is called as a static method; its boolean result is unboxed.
			return (boolean) vanishCheck.invoke(null, player);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// A failing check counts as not vanished.
			return false;
		}
	}

	/** The player who typed the command, or null when it runs as another source. */
	public static ServerPlayer typedBy(CommandSourceStack source) {
		ServerPlayer player = source.getPlayer();
		// Identity check: under "execute as" from a command block, getPlayer returns the player
		// but the source is the block, so null.
		if (player == null || sourceOf.apply(source) != player.commandSource()) return null;
		return player;
	}

	/** The command source behind the stack. */
	public static CommandSource sender(CommandSourceStack source) {
		return sourceOf.apply(source);
	}

	/** The custom whitelist rejection message, or null for Minecraft's own. */
	public static String getWhitelistRejectMessage() {
		MadsiCore core = core();
		return core != null ? core.getWhitelistRejectMessage() : null;
	}

	/** A player's own command, for the staff command alerts. */
	public static void onCommandRun(ServerPlayer player, String command) {
		MadsiCore core = core();
		if (core == null || player == null) return;
		core.onCommandRun(
		                     player.getStringUUID(), player.getName().getString(),
		                     command);
	}

	public static void onServerAddress(Connection connection, String address) {
		loginHosts.put(connection, address);
	}

	/** When set, commands run by the server itself count as console. */
	public static boolean consoleInput;
	/** The address each connection joined with, until its player joins. */
	private static final Map<Connection, String>
		loginHosts = Collections.synchronizedMap(new WeakHashMap<>());

	/** The source of the ban or pardon command running on this thread. */
	private static final ThreadLocal<CommandSourceStack> banCommand = new ThreadLocal<>();

	/** Set the issuer for the duration of {@code action}. */
	public static int issuedBy(CommandSourceStack source, Supplier<Integer> action) {
		// The outer issuer is restored in finally, so nested or failing commands leave the right
		// issuer behind.
		CommandSourceStack outer = banCommand.get();
		banCommand.set(source);
		try {
			return action.get().intValue();
		} finally {
			banCommand.set(outer);
		}
	}

	/** Who ran the current ban command, or null outside one. */
	private static MadsiCore.BanSender issuer() {
		CommandSourceStack source = banCommand.get();
		if (source == null) return null;
		CommandSource origin = sourceOf.apply(source);
		ServerPlayer player = null;
		if (server != null) {
			// Matches the player whose own source ran the command; bots are skipped.
			for (ServerPlayer p : server.getPlayerList().getPlayers()) {
				if (p.commandSource() == origin && !isBot(p)) player = p;
			}
		}
		// Console means RCON, a captured console or the server itself while consoleInput is set;
		// command blocks are recognised by the marker interface.
		return MadsiCore.BanSender.of(
			player != null ? player.getName().getString() : null,
			player != null ? player.getStringUUID() : null,
			origin instanceof RconConsoleSource
				|| origin instanceof ModdedPlatformAdapter.ConsoleCapture
				|| (origin instanceof MinecraftServer && consoleInput),
			origin instanceof ModdedHooks.CommandBlockSource);
	}


	/** Marks the command source of a command block. */
	public interface CommandBlockSource {}

	/** Reports a new ban to the core; a temporary ban only triggers a recheck. */
	public static void onBanAdded(UserBanListEntry entry) {
		MadsiCore core = core();
		if (core == null || entry == null) return;
		NameAndId user = entry.getUser();
		if (user == null) return;
		// Temporary bans are never reported as bans here, only rechecked.
		if (entry.getExpires() != null) {
			core.recheckBan(user.id().toString());
			return;
		}
		MadsiCore.BanSender sender = issuer();
		// Without a running ban command the entry's source string decides.
		if (sender == null) sender = MadsiCore.BanSender.ofEntry(entry.getSource());
		if (sender.kind() == MadsiCore.Issuer.OTHER) {
			// No known issuer: an anti-cheat may have issued the ban.
			MadsiCore.BanSender anticheat = core.anticheatBan(user.id().toString());
			if (anticheat != null) sender = anticheat;
		}
		core.onMcBan(
		                user.id().toString(), user.name(),
		                entry.getReason(), sender);
	}

	/** Reports a pardon to the core. */
	public static void onBanRemoved(NameAndId user) {
		MadsiCore core = core();
		if (core == null || user == null) return;
		MadsiCore.BanSender sender = issuer();
		core.onMcUnban(user.id().toString(), user.name(),
			sender != null ? sender : MadsiCore.BanSender.of(null, null, false, false));
	}

}
