// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements (one player's advancement progress).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.value().criteria()));
    }

    /** Grants one criterion; true when that changed the progress. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        // Only records the criterion; Minecraft's award also gives rewards and announces a
        // finished advancement.
        return getOrStartProgress(advancement).grantProgress(criterion);
    }
}
