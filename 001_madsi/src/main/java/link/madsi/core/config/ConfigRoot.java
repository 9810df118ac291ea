package link.madsi.core.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A directory the config editor lists. {@code dir} is a real path, so containment
 * checks on resolved file paths hold. {@code owner} is the mod that owns the whole
 * root, or null. Files under a {@code tier1} root are edited through forms and line
 * edits only, never by whole-text uploads.
 */
public record ConfigRoot(String label, Path dir, String owner, boolean tier1) {

    /** A plain root over {@code dir}; null when it is not an existing directory. */
    public static ConfigRoot of(String label, Path dir, String owner) {
        return of(label, dir, owner, false);
    }

    /** A root with the given tier; null when {@code dir} is not an existing directory. */
    public static ConfigRoot of(String label, Path dir, String owner, boolean tier1) {
        if (dir == null || !Files.isDirectory(dir)) return null;
        try {
            return new ConfigRoot(label, dir.toRealPath(), owner, tier1);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
