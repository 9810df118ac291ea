// Stand-in for Minecraft's net.minecraft.world.level.block.Block (a block kind; its id is its registry key).
package net.minecraft.world.level.block;

public class Block {
}
