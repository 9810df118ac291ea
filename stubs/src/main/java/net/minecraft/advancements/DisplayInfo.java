// Stand-in for Minecraft's net.minecraft.advancements.DisplayInfo (how an advancement is shown).
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStackTemplate;

public record DisplayInfo(ItemStackTemplate icon, Component title, Component description,
                          AdvancementType type, boolean announceToChat) {
}
