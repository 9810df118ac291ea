package link.madsi.core.platform;

import java.nio.file.Path;
import java.util.List;

/**
 * One mod or plugin installed on this server.
 *
 * @param fileName filename on disk
 */
public record InstalledExtension(String id, String name, String version, String description,
        List<String> authors, String environment, String sha512, String sha1, String fileName,
        String homepage, String sources, String issues, String iconPath, Path jarPath) {
}
