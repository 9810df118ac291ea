// Stand-in for Minecraft's net.minecraft.advancements.AdvancementType (the frame of an advancement).
package net.minecraft.advancements;

public enum AdvancementType {
    TASK, GOAL, CHALLENGE
}
