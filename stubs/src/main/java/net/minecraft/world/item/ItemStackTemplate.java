// Stand-in for Minecraft's net.minecraft.world.item.ItemStackTemplate (an item and a count, e.g. an advancement icon).
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public record ItemStackTemplate(Holder<Item> item, int count) {
}
