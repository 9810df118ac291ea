// Stand-in for Minecraft's net.minecraft.world.item.Item (an item kind; its id is its registry key).
package net.minecraft.world.item;

public class Item {
}
