package link.madsi.core.world;

import static java.util.Map.entry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Reads {@code DataVersion} out of a world's {@code level.dat} without an NBT library –
 * the root compound, then the {@code Data} compound inside it.
 */
public final class LevelDat {

    // Known game versions and their data versions.
    public static final Map<String, Integer> DATA_VERSIONS = Map.ofEntries(
        entry("1.21", 3953), entry("1.21.1", 3955), entry("1.21.2", 4080), entry("1.21.3", 4082),
        entry("1.21.4", 4189), entry("1.21.5", 4325), entry("1.21.6", 4435), entry("1.21.7", 4438),
        entry("1.21.8", 4440), entry("1.21.9", 4554), entry("1.21.10", 4556), entry("1.21.11", 4671),
        entry("26.1", 4786), entry("26.1.1", 4788), entry("26.1.2", 4790),
        entry("26.2", 4903), entry("26.3", 5023)
    );

    /** The last data version in the old format, and the first in the new one. */
    static final int LAST_OLD_FORMAT = 4671;   // 1.21.11
    static final int FIRST_NEW_FORMAT = 4786;  // 26.1
    /**
     * Caps list and compound nesting while skipping, so a deeply nested file fails with an
     * IOException instead of exhausting the stack.
     */
    private static final int MAX_DEPTH = 512;

    private LevelDat() {}

    /** The world's {@code DataVersion}, or -1 if it can't be read. */
    public static int dataVersion(Path world) {
        Path levelDat = world.resolve("level.dat");
        if (!Files.isRegularFile(levelDat)) return -1;
        try (InputStream raw = Files.newInputStream(levelDat);
                DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            // Any failure, including a truncated stream or an unknown tag, is reported as -1.
            return dataVersion(in);
        } catch (IOException | RuntimeException e) {
            return -1;   // unreadable level.dat
        }
    }

    static int dataVersion(DataInputStream in) throws IOException {
        // Tag 10 is a compound and 0 ends one; any other root tag means this isn't the expected
        // layout.
        if (in.readByte() != 10) return -1;            // root compound
        in.skipNBytes(in.readUnsignedShort());         // root name (usually "")
        return findData(in);
    }

    /** Inside the root compound: the compound named "Data", then the int DataVersion inside it;
     *  -1 if either is missing. */
    private static int findData(DataInputStream in) throws IOException {
        // Only the first compound named Data is searched; reaching the end tag without one gives
        // -1, and running out of input throws.
        for (int type; (type = in.readByte()) != 0; ) {
            String name = in.readUTF();
            if (type == 10 && name.equals("Data")) {
                for (int inner; (inner = in.readByte()) != 0; ) {
                    String innerName = in.readUTF();
                    // A DataVersion of any type other than int is skipped like any other entry.
                    if (inner == 3 && innerName.equals("DataVersion")) return in.readInt();
                    // Depth restarts at 0 for members at either level; nesting is counted from
                    // here.
                    skip(in, inner, 0);
                }
                return -1;
            }
            skip(in, type, 0);
        }
        return -1;
    }

    private static void skip(DataInputStream in, int type, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("nested too deep");
        switch (type) {
            case 1 -> in.skipNBytes(1);                 // byte
            case 2 -> in.skipNBytes(2);                 // short
            case 3, 5 -> in.skipNBytes(4);              // int, float
            case 4, 6 -> in.skipNBytes(8);              // long, double
            case 7 -> in.skipNBytes(length(in));        // byte array
            case 8 -> in.skipNBytes(in.readUnsignedShort());   // string
            case 9 -> {                                 // list
                // An empty list may carry element type 0; with n == 0 the loop never passes it to
                // skip.
                int elementType = in.readByte();
                for (int i = 0, n = length(in); i < n; i++) skip(in, elementType, depth + 1);
            }
            case 10 -> {                                // compound
                for (int inner; (inner = in.readByte()) != 0; ) {
                    in.skipNBytes(in.readUnsignedShort());
                    skip(in, inner, depth + 1);
                }
            }
            // With lengths capped at 1 << 26, int arrays skip at most 268,435,456 bytes and long
            // arrays at most 536,870,912.
            case 11 -> in.skipNBytes(4L * length(in));  // int array
            case 12 -> in.skipNBytes(8L * length(in));  // long array
            default -> throw new IOException("unknown tag " + type);
        }
    }

    private static int length(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Rejects negative counts and anything over 67,108,864 elements, so a corrupt length fails
        // fast.
        if (n < 0 || n > (1 << 26)) throw new IOException("bad length " + n);
        return n;
    }

    /**
     * Null if a world of {@code levelVersion} may be opened by {@code gameVersion};
     * otherwise "other_format" when the world is in a format the game can't read, or
     * "downgrade" when it is newer and downgrades aren't allowed.
     */
    public static String check(int levelVersion, String gameVersion, boolean allowDowngrade) {
        // An unreadable level.dat never blocks opening.
        if (levelVersion < 0) return null;
        int atMost = atMost(gameVersion);
        if (levelVersion <= atMost) return null;
        // A 4790 world in 1.21.11 (atMost 4671) is other_format. A 4440 world in 1.21.5 (atMost
        // 4325) is a downgrade, and so is a 5023 world in 26.1 (atMost 4786).
        boolean oldFormat = levelVersion <= LAST_OLD_FORMAT;
        boolean bothNewFormat = atMost >= FIRST_NEW_FORMAT && levelVersion >= FIRST_NEW_FORMAT;
        if (!oldFormat && !bothNewFormat) return "other_format";
        return allowDowngrade ? null : "downgrade";
    }

    /** The highest data version {@code version} can open: exact for known versions, otherwise
     *  just below the oldest newer known release, or 0 for anything that isn't a release number. */
    private static int atMost(String version) {
        // A null version counts as 0, like any string that isn't a release number.
        Integer exact = version == null ? null : DATA_VERSIONS.get(version);
        if (exact != null) return exact;
        // "1.21.12" falls below 26.1, the oldest newer known release, so it gets 4785; "1.20" gets
        // 3952.
        if (version != null && RELEASE.matcher(version).matches()) {
            int floor = Integer.MAX_VALUE;
            for (var entry : DATA_VERSIONS.entrySet()) {
                if (compareReleases(entry.getKey(), version) > 0) {
                    floor = Math.min(floor, entry.getValue());
                }
            }
            // newer than every known release: no limit
            return floor == Integer.MAX_VALUE ? floor : floor - 1;
        }
        return 0;
    }

    private static final java.util.regex.Pattern RELEASE =
        java.util.regex.Pattern.compile("\\d+(\\.\\d+)*");

    private static int compareReleases(String left, String right) {
        // Missing parts count as 0, so "1.21" equals "1.21.0"; parts compare as numbers, so
        // "1.21.10" is newer than "1.21.9".
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int c = Long.compare(i < a.length ? Long.parseLong(a[i]) : 0,
                                 i < b.length ? Long.parseLong(b[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /** The newest known version whose data version is at most {@code dataVersion}, or null if none is. */
    public static String versionFor(int dataVersion) {
        String best = null;
        // Map.ofEntries has no fixed iteration order, so the best match is kept by value. For
        // example, 4700 gives "1.21.11", and anything below 3953 gives null.
        for (var entry : DATA_VERSIONS.entrySet()) {
            if (entry.getValue() <= dataVersion
                    && (best == null || entry.getValue() > DATA_VERSIONS.get(best))) {
                best = entry.getKey();
            }
        }
        return best;
    }
}
