package link.madsi.core.world;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Pattern;

// Where a parked world keeps its modpack folders.
public final class WorldPacks {
    private static final Pattern ID =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private WorldPacks() {
    }

    // The pack folder of a parked world, or null when the world is gone or either end of a
    // switch.
    public static Path parkedPack(Path serverRoot, String worldId) {
        if (worldId == null || !ID.matcher(worldId).matches()) return null;
        Path dir = WorldSwap.worldDir(serverRoot, worldId);
        if (!Files.isDirectory(dir)) return null;
        Properties journal = WorldSwap.journal(serverRoot);
        if (journal != null && (worldId.equals(journal.getProperty("from"))
                || worldId.equals(journal.getProperty("to")))) return null;
        return dir.resolve(WorldSwap.FILES).resolve(".madsi-pack");
    }
}
