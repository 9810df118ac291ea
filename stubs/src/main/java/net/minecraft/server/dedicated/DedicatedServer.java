// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServer (console input handling).
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;

public class DedicatedServer extends MinecraftServer {
    private final Queue<String> consoleInput = new ConcurrentLinkedQueue<>();

    public DedicatedServer(Path worldDir, String version) {
        super(worldDir, version);
    }

    @Override
    protected PlayerList createPlayerList() {
        return new DedicatedPlayerList(this, getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).toAbsolutePath().getParent());
    }

    /** Queues a console line (the console reader thread does this). */
    public void handleConsoleInput(String line) {
        consoleInput.add(line);
    }

    /** Runs the queued console lines as the server itself. */
    public void handleConsoleInputs() {
        for (String line; (line = consoleInput.poll()) != null; ) {
            getCommands().performPrefixedCommand(createCommandSourceStack(), line);
        }
    }
}
