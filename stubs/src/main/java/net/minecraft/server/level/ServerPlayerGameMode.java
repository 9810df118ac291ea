// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode (a player's game mode; survival here).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    public GameType getGameModeForPlayer() {
        return GameType.SURVIVAL;
    }
}
