// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (who runs a command, with what rights).
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    /** [host] protected so that a host subclass can answer for the mod's accessor mixin on this field. */
    protected final CommandSource source;
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final String textName;

    /** [host] player may be null (console, command block, RCON). */
    public CommandSourceStack(CommandSource source, ServerPlayer player, MinecraftServer server,
                              int permissionLevel, String textName) {
        this.source = source;
        this.player = player;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, player, server, permissionLevel, textName);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** To the player when there is one, else to the source. */
    public void sendSystemMessage(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else source.sendSystemMessage(message);
    }

    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(message);
    }
}
