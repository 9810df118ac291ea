// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard (teams by name, membership by holder).
package net.minecraft.world.scores;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new ConcurrentHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new ConcurrentHashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team named '" + name + "' already exists");
        PlayerTeam team = new PlayerTeam(name);
        // Minecraft also fires its team-added callback here, but this stub does not.
        teams.put(name, team);
        return team;
    }

    public PlayerTeam getPlayersTeam(String holder) {
        return teamsByPlayer.get(holder);
    }

    /** Moves the holder into the team, out of any other. */
    public boolean addPlayerToTeam(String holder, PlayerTeam team) {
        PlayerTeam current = getPlayersTeam(holder);
        if (current == team) return false;
        if (current != null) removePlayerFromTeam(holder, current);
        // Unlike Minecraft, the team's own player list is not updated.
        teamsByPlayer.put(holder, team);
        return true;
    }

    public void removePlayerFromTeam(String holder, PlayerTeam team) {
        if (getPlayersTeam(holder) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        }
        teamsByPlayer.remove(holder);
    }
}
