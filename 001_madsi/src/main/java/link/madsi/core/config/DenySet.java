package link.madsi.core.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Files that are never written through the config editor: Madsi's own state
 * and the server's op, whitelist, ban and permission files. Matched by file
 * identity, so a link to one is refused as well. Paths are relative to the
 * directory given to the constructor.
 */
public final class DenySet {

    static final List<String> RELATIVE = List.of(
        "config/madsi.json",
        "config/madsi-whitelist.json",
        "config/madsi-bans.json",
        "config/madsi-outbox.json",
        "ops.json",
        "whitelist.json",
        "banned-players.json",
        "banned-ips.json",
        "permissions.yml",
        "commands.yml",
        "bukkit.yml"
    );

    private final List<Path> denied;

    public DenySet(Path gameDir) {
        // Only normalized, not resolved; denies() compares file identity, so links still match.
        Path root = gameDir.toAbsolutePath().normalize();
        this.denied = RELATIVE.stream().map(root::resolve).toList();
    }

    public boolean denies(Path real) {
        for (Path p : denied) {
            try {
                // Missing files are skipped; isSameFile would throw on them and every write would
                // be refused.
                if (Files.exists(p) && Files.isSameFile(p, real)) return true;
            } catch (IOException e) {
                return true; // can't tell, so refuse rather than write
            }
        }
        return false;
    }
}
