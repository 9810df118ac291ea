// Stand-in for Minecraft's net.minecraft.server.rcon.RconConsoleSource (an RCON client as command source).
package net.minecraft.server.rcon;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class RconConsoleSource implements CommandSource {
    private final MinecraftServer server;

    public RconConsoleSource(MinecraftServer server) {
        this.server = server;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, server, 4, "Rcon");
    }

    /**
     * Drops it; vanilla adds it to the reply sent back to the RCON client.
     */
    @Override
    public void sendSystemMessage(Component message) {}

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return server.shouldInformAdmins(); }
}
