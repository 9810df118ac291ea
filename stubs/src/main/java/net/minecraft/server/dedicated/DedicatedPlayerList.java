// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedPlayerList (rereads whitelist.json on reload).
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;

public class DedicatedPlayerList extends PlayerList {
    public DedicatedPlayerList(MinecraftServer server, Path serverDir) {
        // Loads nothing; Minecraft's constructor reads the ban, op and whitelist files.
        super(server, serverDir);
    }

    @Override
    public void reloadWhiteList() {
        try {
            getWhiteList().load();
        } catch (IOException e) {
            System.err.println("Failed to load white-list: " + e);
        }
    }
}
