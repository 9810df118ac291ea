// Stand-in for Minecraft's dedicated server plus Fabric Loader (neither is served by a registry).
// Run in a server folder: it loads the Fabric mods of mods/, starts a server with no world and no
// network, and reads console lines on stdin: server commands (list, ban, pardon, whitelist, kick,
// op, deop, save-off, save-all, save-on, stop and every command a mod registers) and stand-in player actions (@join, @chat,
// @me, @cmd, @death, @adv, @leave, @bot; with --grim also @flag and @punish). What a player receives is printed as "[to <name>]
// ..."; everything the server logs goes through log4j. See README.md for the syntax.
package link.madsi.stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public final class StandInServer extends DedicatedServer {
    static final String MC_VERSION = "1.21.11";

    static {
        configureLogging();
    }

    static final Logger LOGGER = LogManager.getLogger("MinecraftServer");

    private final Path gameDir;
    private final Properties properties;
    /** Console lines and player actions, in the order they were typed. */
    private final Queue<String> input = new ConcurrentLinkedQueue<>();
    private final Map<UUID, Hosted.Advancements> advancements = new ConcurrentHashMap<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    /** The last 100 ticks' durations, as vanilla averages them. */
    private final long[] tickTimes = new long[100];
    private volatile boolean exitingByHook;
    /** save-off: no autosave here, only the switch the save commands report. */
    boolean savingOff;

    private StandInServer(Path gameDir, Properties properties) {
        super(gameDir.resolve(properties.getProperty("level-name")), MC_VERSION);
        this.gameDir = gameDir;
        this.properties = properties;
        setMotd(properties.getProperty("motd"));
        setMaxPlayers(Integer.parseInt(properties.getProperty("max-players")));
        setUsesAuthentication(Boolean.parseBoolean(properties.getProperty("online-mode")));
        setUsingWhitelist(Boolean.parseBoolean(properties.getProperty("white-list")));
        setEnforceWhitelist(Boolean.parseBoolean(properties.getProperty("enforce-whitelist")));
        getPlayerList().setViewDistance(Integer.parseInt(properties.getProperty("view-distance")));
        getPlayerList().setSimulationDistance(Integer.parseInt(properties.getProperty("simulation-distance")));
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("").toAbsolutePath();
        LOGGER.info("Starting minecraft server version {} (stand-in)", MC_VERSION);
        boolean grim = List.of(args).contains("--grim");
        ModLoading mods = ModLoading.load(gameDir, grim);
        mods.runServerEntrypoints();
        if (grim) Anticheat.start();
        Properties properties = properties(gameDir);
        StandInServer server = new StandInServer(gameDir, properties);
        server.run();
    }

    /** Console and logs/latest.log, in the vanilla server's line format; one context for every class loader. */
    private static void configureLogging() {
        System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
        // The server shuts logging down itself, after its stop has been logged.
        System.setProperty("log4j2.shutdownHookEnabled", "false");
        ConfigurationBuilder<BuiltConfiguration> b = ConfigurationBuilderFactory.newConfigurationBuilder();
        b.setStatusLevel(Level.WARN);
        b.setConfigurationName("stand-in server");
        LayoutComponentBuilder layout = b.newLayout("PatternLayout")
                .addAttribute("pattern", "[%d{HH:mm:ss}] [%t/%level]: %msg%n");
        b.add(b.newAppender("SysOut", "Console").addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
                .add(layout));
        b.add(b.newAppender("File", "File").addAttribute("fileName", "logs/latest.log")
                .addAttribute("append", false).add(layout));
        b.add(b.newRootLogger(Level.INFO).add(b.newAppenderRef("SysOut")).add(b.newAppenderRef("File")));
        Configurator.initialize(b.build());
    }

    /** server.properties, written with the defaults when missing. */
    private static Properties properties(Path gameDir) throws IOException {
        Properties p = new Properties();
        p.setProperty("level-name", "world");
        p.setProperty("motd", "A Minecraft Server");
        p.setProperty("max-players", "20");
        p.setProperty("online-mode", "true");
        p.setProperty("white-list", "false");
        p.setProperty("enforce-whitelist", "false");
        p.setProperty("view-distance", "10");
        p.setProperty("simulation-distance", "10");
        Path file = gameDir.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(in);
            }
        } else {
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                p.store(out, "Minecraft server properties (stand-in)");
            }
        }
        return p;
    }

    /** As on a dedicated server, the whitelist switches are kept in server.properties. */
    @Override
    public void setUsingWhitelist(boolean using) {
        super.setUsingWhitelist(using);
        storeProperty("white-list", using);
    }

    @Override
    public void setEnforceWhitelist(boolean enforce) {
        super.setEnforceWhitelist(enforce);
        storeProperty("enforce-whitelist", enforce);
    }

    private void storeProperty(String key, boolean value) {
        // Null while the constructor applies the file's own values.
        if (properties == null || String.valueOf(value).equals(properties.getProperty(key))) return;
        properties.setProperty(key, String.valueOf(value));
        try (Writer out = Files.newBufferedWriter(gameDir.resolve("server.properties"), StandardCharsets.UTF_8)) {
            properties.store(out, "Minecraft server properties (stand-in)");
        } catch (IOException e) {
            LOGGER.warn("Failed to save server.properties: {}", e.toString());
        }
    }

    @Override
    protected PlayerList createPlayerList() {
        return new Hosted.Players(this, getWorldPath(LevelResource.ROOT).toAbsolutePath().getParent());
    }

    private void run() throws IOException, InterruptedException {
        long start = System.nanoTime();
        Thread.currentThread().setName("Server thread");
        setServerThread(Thread.currentThread());
        getPlayerList().getBans().load();
        getPlayerList().getWhiteList().load();
        var dispatcher = getCommands().getDispatcher();
        ConsoleCommands.register(dispatcher, this);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {},
                Commands.CommandSelection.DEDICATED);
        LOGGER.info("Preparing level \"{}\"", properties.getProperty("level-name"));
        Files.createDirectories(getWorldPath(LevelResource.PLAYER_STATS_DIR));
        Files.createDirectories(getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR));
        // A new world gets the game's level.dat: a root compound holding Data.DataVersion (1.21.11).
        Path levelDat = getWorldPath(LevelResource.PLAYER_STATS_DIR).getParent().resolve("level.dat");
        if (!Files.exists(levelDat)) try (java.io.DataOutputStream out = new java.io.DataOutputStream(
                new java.util.zip.GZIPOutputStream(Files.newOutputStream(levelDat)))) {
            out.writeByte(10); out.writeUTF(""); out.writeByte(10); out.writeUTF("Data");
            out.writeByte(3); out.writeUTF("DataVersion"); out.writeInt(4671); out.writeByte(0); out.writeByte(0);
        }
        setRunning(true);
        LOGGER.info("Done ({}s)! For help, type \"help\"", String.format("%.3f", (System.nanoTime() - start) / 1e9));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopFromHook, "Server Shutdown Thread"));
        Thread console = new Thread(this::readConsole, "Server console handler");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime(), sum = 0;
        for (int n = 0; isRunning(); n = (n + 1) % 100) {
            long began = System.nanoTime();
            tick();
            long took = System.nanoTime() - began;
            sum += took - tickTimes[n];
            tickTimes[n] = took;
            setAverageTickTimeNanos(sum / 100);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        stopServer();
    }

    /** One tick: queued tasks, the clock, play time, then the typed lines in order (console ones as the server's console input). */
    private void tick() {
        runAllTasks();
        overworld().setOverworldClockTime(overworld().getOverworldClockTime() + 1);
        for (ServerPlayer p : getPlayerList().getPlayers()) PlayerFiles.award(p, PlayerFiles.custom("play_time"), 1);
        for (String line; (line = input.poll()) != null; ) {
            if (line.startsWith("@")) {
                try {
                    PlayerActions.run(this, line.substring(1));
                } catch (RuntimeException e) {
                    LOGGER.error("Stand-in action failed: {}", line, e);
                }
            } else {
                handleConsoleInput(line);
                handleConsoleInputs();
            }
            if (!isRunning()) break;
        }
    }

    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                if (!line.isEmpty()) input.add(line);
            }
        } catch (IOException e) {
            LOGGER.error("Exception handling console input", e);
        }
    }

    /** Console input runs with the console flag set, as the mod's DedicatedServer mixin does. */
    @Override
    public void handleConsoleInputs() {
        Hooks.consoleInput(true);
        super.handleConsoleInputs();
        Hooks.consoleInput(false);
    }

    @Override
    public CommandSourceStack createCommandSourceStack() {
        return Hosted.stack(this, null, this, 4, "Server");
    }

    /** Console lines are logged. */
    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    Path gameDir() {
        return gameDir;
    }

    Hosted.Advancements advancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.getUUID(), id -> new Hosted.Advancements(player));
    }

    /** Fabric's SERVER_STOPPING comes first (the server no longer running), then the players leave, then SERVER_STOPPED. */
    private void stopServer() {
        setRunning(false);
        LOGGER.info("Stopping server");
        try {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            LOGGER.info("Saving players");
            for (ServerPlayer p : getPlayerList().getPlayers()) {
                p.connection.disconnect(Component.literal("Server closed"));
            }
            LOGGER.info("Saving worlds");
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        } catch (RuntimeException e) {
            LOGGER.error("Exception stopping the server", e);
        } finally {
            stopped.countDown();
        }
        if (!exitingByHook) {
            LogManager.shutdown();
            System.exit(0);
        }
    }

    /** Ctrl-C or a kill: stop as /stop does and wait for it. */
    private void stopFromHook() {
        if (stopped.getCount() == 0) return;
        exitingByHook = true;
        halt(false);
        try {
            stopped.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        LogManager.shutdown();
    }
}
