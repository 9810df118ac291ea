// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource (a kind of damage and who dealt it).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** msgId names the death message: death.attack.&lt;msgId&gt;; attacker may be null. */
public record DamageSource(String msgId, Entity attacker) {}
