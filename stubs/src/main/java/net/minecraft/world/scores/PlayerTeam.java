// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam (a scoreboard team; nothing here reads its settings).
package net.minecraft.world.scores;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {
    private final String name;

    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * These setters ignore their arguments; vanilla stores each setting on the team.
     */
    public void setColor(Optional<TeamColor> color) {}
    public void setAllowFriendlyFire(boolean allow) {}
    public void setSeeFriendlyInvisibles(boolean see) {}
    public void setCollisionRule(CollisionRule rule) {}
    public void setNameTagVisibility(Visibility v) {}
    public void setDeathMessageVisibility(Visibility v) {}
    public void setPlayerPrefix(Component prefix) {}
    public void setPlayerSuffix(Component suffix) {}
}
