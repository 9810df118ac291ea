// Stand-in for Minecraft's net.minecraft.world.entity.player.ChatVisiblity (vanilla's spelling).
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL, SYSTEM, HIDDEN
}
