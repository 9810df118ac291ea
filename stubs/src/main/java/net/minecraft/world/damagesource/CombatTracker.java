// Stand-in for Minecraft's net.minecraft.world.damagesource.CombatTracker (recent damage, for the death message).
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    private DamageSource lastDamage;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void recordDamage(DamageSource source) {
        lastDamage = source;
    }

    /** The death message from the last recorded damage, or the plain "died" line. */
    public Component getDeathMessage() {
        if (lastDamage == null) return Component.translatable("death.attack.generic", mob.getName());
        return lastDamage.attacker() != null
                ? Component.translatable("death.attack." + lastDamage.msgId(), mob.getName(), lastDamage.attacker().getName())
                : Component.translatable("death.attack." + lastDamage.msgId(), mob.getName());
    }

    /** Forgets the fight once it is over (vanilla does this after a death). */
    public void recheckStatus() {
        lastDamage = null;
    }
}
