// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (the running server, also the console source).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.notifications.NotificationManager;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements CommandSource {
    private final Path worldDir;
    private final String version;
    private final ServerLevel overworld = new ServerLevel();
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final NotificationManager notificationManager = new NotificationManager();
    private final Services services = new Services(new UserNameToIdResolver());
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private PlayerList playerList;
    private Thread serverThread = Thread.currentThread();
    private volatile boolean running;
    private String motd = "A Minecraft Server";
    private int maxPlayers = 20;
    private boolean onlineMode = true;
    private boolean enforceWhitelist;
    private long averageTickTimeNanos = 50_000_000L;

    /** [host] A server whose world lives in worldDir; the player list is made here. */
    public MinecraftServer(Path worldDir, String version) {
        this.worldDir = worldDir;
        this.version = version;
        this.playerList = createPlayerList();
    }

    protected PlayerList createPlayerList() {
        return new PlayerList(this, worldDir.toAbsolutePath().getParent());
    }

    public String getServerVersion() { return version; }
    public String getMotd() { return motd; }
    public int getMaxPlayers() { return maxPlayers; }
    public boolean usesAuthentication() { return onlineMode; }
    public long getAverageTickTimeNanos() { return averageTickTimeNanos; }
    public boolean isRunning() { return running; }
    public ServerLevel overworld() { return overworld; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public NotificationManager notificationManager() { return notificationManager; }
    public Services services() { return services; }

    /** [host] setters for what server.properties and the tick loop would give. */
    public void setMotd(String motd) { this.motd = motd; }
    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
    public void setUsesAuthentication(boolean onlineMode) { this.onlineMode = onlineMode; }
    public void setAverageTickTimeNanos(long nanos) { this.averageTickTimeNanos = nanos; }
    public void setRunning(boolean running) { this.running = running; }

    /** [host] The thread that runs tasks (the one that calls runAllTasks). */
    public void setServerThread(Thread thread) { this.serverThread = thread; }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** [host] Runs the queued tasks, as a tick does; returns how many ran. */
    public int runAllTasks() {
        int n = 0;
        for (Runnable task; (task = tasks.poll()) != null; n++) task.run();
        return n;
    }

    /** Stops the server: the running flag drops (the host's loop ends and fires the stop events). */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    /** With an enforced whitelist, players no longer listed are kicked. */
    public void kickUnlistedPlayers() {
        if (!enforceWhitelist || !isUsingWhitelist()) return;
        for (ServerPlayer p : playerList.getPlayers()) {
            if (!playerList.isWhiteListed(new NameAndId(p.getGameProfile()))) {
                p.connection.disconnect(Component.translatable("multiplayer.disconnect.not_whitelisted"));
            }
        }
    }

    public boolean isUsingWhitelist() { return playerList.isUsingWhitelist(); }
    public void setUsingWhitelist(boolean using) { playerList.setUsingWhiteList(using); }
    public boolean isEnforceWhitelist() { return enforceWhitelist; }
    public void setEnforceWhitelist(boolean enforce) { this.enforceWhitelist = enforce; }

    /** The console as a command source at level 4. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, this, 4, "Server");
    }

    /** A console line: printed. */
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return true; }
}
