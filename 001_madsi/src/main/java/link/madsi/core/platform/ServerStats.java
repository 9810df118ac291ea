/*
 * Snapshot of server state that collectStats returns: player counts and list, tick rate, weather,
 * time, version, MOTD and distances.
 */
package link.madsi.core.platform;

import java.util.List;

public record ServerStats(
        int playerCount,
        int maxPlayers,
        List<PlayerRef> players,
        double tps,
        String weather,
        long dayTime,
        String mcVersion,
        String motd,
        int viewDistance,
        int simulationDistance
) {
}
