// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam (a scoreboard team and its settings).
package net.minecraft.world.scores;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = ConcurrentHashMap.newKeySet();
    private Optional<TeamColor> color = Optional.empty();
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private Visibility deathMessageVisibility = Visibility.ALWAYS;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();

    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The scoreboard names of the members. */
    public Set<String> getPlayers() {
        return players;
    }

    public void setColor(Optional<TeamColor> color) { this.color = color; }
    public Optional<TeamColor> getColor() { return color; }
    public void setAllowFriendlyFire(boolean allow) { this.allowFriendlyFire = allow; }
    public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    public void setSeeFriendlyInvisibles(boolean see) { this.seeFriendlyInvisibles = see; }
    public boolean canSeeFriendlyInvisibles() { return seeFriendlyInvisibles; }
    public void setCollisionRule(CollisionRule rule) { this.collisionRule = rule; }
    public CollisionRule getCollisionRule() { return collisionRule; }
    public void setNameTagVisibility(Visibility v) { this.nameTagVisibility = v; }
    public Visibility getNameTagVisibility() { return nameTagVisibility; }
    public void setDeathMessageVisibility(Visibility v) { this.deathMessageVisibility = v; }
    public Visibility getDeathMessageVisibility() { return deathMessageVisibility; }
    public void setPlayerPrefix(Component prefix) { this.playerPrefix = prefix; }
    public Component getPlayerPrefix() { return playerPrefix; }
    public void setPlayerSuffix(Component suffix) { this.playerSuffix = suffix; }
    public Component getPlayerSuffix() { return playerSuffix; }
}
