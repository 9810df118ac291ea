// Stand-in for GrimAC's ac.grim.grimac.api.GrimUser (a checked player).
package ac.grim.grimac.api;

import java.util.UUID;

public interface GrimUser {
    UUID getUniqueId();

    String getName();
}
