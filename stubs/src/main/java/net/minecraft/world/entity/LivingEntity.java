// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (an entity that can die).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;

public abstract class LivingEntity extends Entity {
    private final CombatTracker combatTracker = new CombatTracker(this);

    protected LivingEntity(UUID uuid) {
        super(uuid);
    }

    /** Records the damage for the death message. */
    public void hurt(DamageSource source) {
        combatTracker.recordDamage(source);
    }

    public CombatTracker getCombatTracker() {
        return combatTracker;
    }
}
