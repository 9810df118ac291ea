package link.madsi.core.platform;

import java.util.Set;

/** Tags reported for one player. */
public record PlayerTags(String uuid, String name, Set<String> tags) {
}
