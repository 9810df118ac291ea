package link.madsi.core.world;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import link.madsi.core.util.FileReplace;

/**
 * File helpers for worlds and packs: moving and copying server folders
 * between a pack and a live server, resolving the live world's folders and
 * container, and reading and applying server.properties.
 */
public final class WorldFiles {

    public static final String PACK_DIR = ".madsi-pack";

    /** The server.properties keys that travel with a world. */
    public static final List<String> SETTINGS = List.of(
            "level-name", "level-seed", "level-type", "generate-structures",
            "hardcore", "gamemode", "difficulty", "motd",
            "view-distance", "simulation-distance", "max-players",
            "spawn-protection");

    private WorldFiles() {}

    /** The folders that travel in a pack for the given server kind. */
    public static List<String> packDirs(String kind) {
        // Any kind other than "paper", including null, gets the modded folder list.
        return "paper".equals(kind)
                ? List.of("plugins", "config")
                : List.of("mods", "config", "defaultconfigs", "kubejs",
                "scripts", "global_packs", "datapacks");
    }

    private static final String MADSI_CLASS =
            "link/madsi/core/MadsiCore.class";
    private static final String CONTAINER = ".madsi/world-container";
    /**
     * Leading whitespace is required, so only the indented key matches, not one at the start of a
     * line. Quotes and a trailing comment are stripped: "  world-container: 'worlds' # x" captures
     * worlds.
     */
    private static final Pattern WORLD_CONTAINER = Pattern.compile(
            "(?m)^\\s+world-container:\\s*['\"]?([^'\"#\\r\\n]*?)['\"]?\\s*(?:#.*)?$");
    private static final String UPDATE = "plugins/update";

    /** True when the file at path is an archive containing the MadsiCore class. */
    public static boolean isMadsi(Path path) {
        // A link is never treated as a Madsi jar, even if it points at one. An unreadable or
        // non-zip file gives false.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return false;
        try (ZipFile jar = new ZipFile(path.toFile())) {
            return jar.getEntry(MADSI_CLASS) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The instance's own token and store files, including their suffixed
     * siblings; these never take part in a world move.
     */
    static boolean isToken(String name) {
        return name.equals("config/madsi.json")
                || name.startsWith("config/madsi.json.")
                || name.equals("config/madsi-bans.json")
                || name.startsWith("config/madsi-bans.json.")
                || name.equals("config/madsi-whitelist.json")
                || name.startsWith("config/madsi-whitelist.json.")
                || name.equals("config/madsi-outbox.json")
                || name.startsWith("config/madsi-outbox.json.");
    }

    /**
     * A token file, or a Madsi jar directly in mods, plugins or
     * plugins/update.
     *
     * @param rel path relative to the server root, '/'-separated
     * @param file that path resolved against the server root
     */
    public static boolean isProtected(String rel, Path file) {
        if (isToken(rel)) return true;
        // A top-level name has parent "", so only jars directly in mods, plugins or plugins/update
        // are protected. A jar at mods/sub/x.jar is not.
        String parent = rel.lastIndexOf('/') < 0
                ? "" : rel.substring(0, rel.lastIndexOf('/'));
        return (parent.equals("mods") || parent.equals("plugins")
                || parent.equals("plugins/update"))
                && rel.endsWith(".jar") && isMadsi(file);
    }

    /** Whether rel lies in a serverconfig folder directly beneath a top folder. */
    static boolean isWorldConfig(String rel) {
        // "world/serverconfig/x.toml" matches; "serverconfig/x.toml" and "/serverconfig/x" do not.
        int slash = rel.indexOf('/');
        return slash > 0 && rel.startsWith("serverconfig/", slash + 1);
    }

    /**
     * Move the entries of the given pack folders from source to target.
     * Token files never move. Without {@code moveMadsi} Madsi jars stay
     * behind as well; with it they move and replace any other Madsi jar in
     * their target folder. Existing targets are replaced when
     * {@code overwrite} is set and left alone otherwise.
     *
     * @param packs top folders to move
     * @param source read side
     * @param target write side
     * @param overwrite whether existing targets are replaced
     * @param moveMadsi whether Madsi jars move too
     */
    public static void movePack(Collection<String> packs, Path source, Path target,
                         boolean overwrite, boolean moveMadsi)
            throws IOException {
        for (String entry : entries(source, packs)) {
            Path sourceFile = source.resolve(entry);
            // With moveMadsi only token files stay behind. Otherwise isProtected also keeps Madsi
            // jars behind.
            if (moveMadsi ? isToken(entry) : isProtected(entry, sourceFile)) continue;
            Path targetFile = target.resolve(entry);
            // A moving Madsi jar replaces any other Madsi jar beside its target.
            if (moveMadsi && isProtected(entry, sourceFile)) {
                // This runs before the overwrite check, so other Madsi jars in the target folder
                // are deleted even when overwrite is false. A target with the same name as the
                // moving jar is kept and left to the check below.
                dropMadsi(targetFile.getParent(),
                        sourceFile.getFileName().toString());
            }
            // NOFOLLOW_LINKS makes a dangling link count as an existing target. Files.move does
            // not replace, so an existing target must be deleted first or the move fails.
            if (Files.exists(targetFile, LinkOption.NOFOLLOW_LINKS)) {
                if (!overwrite) continue;
                deleteTree(targetFile);
            }
            // The parent may be missing, for example a plugins/update entry or a pack folder the
            // target lacks.
            Files.createDirectories(targetFile.getParent());
            Files.move(sourceFile, targetFile);
        }
    }

    /** Delete the Madsi jars in dir other than keepName. */
    static void dropMadsi(Path dir, String keepName) throws IOException {
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return;
        List<Path> stale;
        try (Stream<Path> list = Files.list(dir)) {
            // The stale jars are collected first, so the directory stream is closed before any
            // deletion.
            stale = list.filter(jar -> jar.getFileName().toString().endsWith(".jar")
                            && !jar.getFileName().toString().equals(keepName)
                            && Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)
                            && isMadsi(jar))
                    .toList();
        }
        for (Path old : stale) {
            Files.delete(old);
        }
    }

    /**
     * Delete the entries of the given pack folders from the server, keeping
     * protected files.
     *
     * @param server the server root
     * @param packs pack folders to empty
     */
    public static void clearPack(Path server, Collection<String> packs) throws IOException {
        for (String entry : entries(server, packs)) {
            // Entries under plugins/update are listed singly, so a Madsi jar there is kept while
            // its neighbours go. The folders themselves stay.
            if (!isProtected(entry, server.resolve(entry))) {
                deleteTree(server.resolve(entry));
            }
        }
    }

    /**
     * Copy the entries of the given pack folders from source to target,
     * replacing existing targets. Protected files are never copied.
     *
     * @param packs pack folders to copy
     * @param source read side
     * @param target write side
     * @param allJars whether jars in plugins and mods are copied too
     * @param skipped receives the files that were busy and could not be
     *                copied
     */
    public static void copyPack(Collection<String> packs, Path source, Path target,
                         boolean allJars, List<Path> skipped) throws IOException {
        for (String entry : entries(source, packs)) {
            Path sourceFile = source.resolve(entry);
            if (isProtected(entry, sourceFile)) continue;
            // Jars anywhere under plugins/ or mods/ are skipped, including plugins/update; non-jar
            // files there still copy.
            if (!allJars && (entry.startsWith("plugins/")
                    || entry.startsWith("mods/")) && entry.endsWith(".jar")) continue;
            Path targetFile = target.resolve(entry);
            // copyTree never replaces, so an existing target is deleted first. This also drops
            // files in a target folder that the source no longer has.
            if (Files.exists(targetFile, LinkOption.NOFOLLOW_LINKS)) {
                deleteTree(targetFile);
            }
            copyTree(sourceFile, targetFile, () -> false, skipped);
        }
    }

    /**
     * The result holds '/'-joined paths relative to root for the direct children of each pack
     * folder. Missing folders, and folders that are links, contribute nothing, and order within a
     * folder follows the directory listing.
     */
    private static List<String> entries(Path root, Collection<String> dirs)
            throws IOException {
        List<String> result = new ArrayList<>();
        for (String dir : dirs) {
            Path dirPath = root.resolve(dir);
            if (!Files.isDirectory(dirPath, LinkOption.NOFOLLOW_LINKS)) continue;
            List<Path> children;
            try (Stream<Path> list = Files.list(dirPath)) {
                children = list.toList();
            }
            for (Path child : children) {
                String name = dir + "/" + child.getFileName();
                // plugins/update is listed file by file rather than as one entry.
                if (name.equals(UPDATE) && Files.isDirectory(child,
                        LinkOption.NOFOLLOW_LINKS)) {
                    try (Stream<Path> files = Files.list(child)) {
                        files.forEach(file -> result.add(name + "/" + file.getFileName()));
                    }
                } else result.add(name);
            }
        }
        return result;
    }

    /** The names of the directories directly under dir; empty when dir is none. */
    public static List<String> childDirs(Path dir) throws IOException {
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return List.of();
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(child -> Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS))
                    .map(child -> child.getFileName().toString()).toList();
        }
    }

    /** The ancestor of file directly under container, or null when there is none. */
    public static Path topFolder(Path container, Path file) {
        Path top = file.toAbsolutePath().normalize();
        // File is made absolute and normalized but container is not, so container must already be
        // absolute and normalized to match. With container /srv/s, /srv/s/world/region/r.0.0.mca
        // gives /srv/s/world. The container itself, or anything outside it, walks past the file
        // system root and gives null.
        while (top != null && !container.equals(top.getParent())) {
            top = top.getParent();
        }
        return top;
    }

    /**
     * Where a server's world container is, under base: the configured
     * relative subfolder, anchored and confined — anything outside the server,
     * the managed folders, or the server root itself resolves to the root
     * instead.
     */
    public static Path containerAt(Path base, String configured) {
        if (configured == null || configured.isBlank()) return base;
        try {
            Path candidate = base.resolve(configured.trim()).normalize();
            // Candidate is normalized but base is not. Base must already be normalized for
            // startsWith to hold. An absolute configured path replaces base in resolve and then
            // fails unless it lies inside base. With base /srv/s: "worlds" gives /srv/s/worlds,
            // while "../x", "." and "mods/w" all give /srv/s.
            if (!candidate.startsWith(base) || candidate.equals(base)) return base;
            String first = base.relativize(candidate).getName(0).toString();
            // The container may not be .madsi or one of the pack folders.
            if (first.equals(".madsi") || packDirs("paper").contains(first)
                    || packDirs("fabric").contains(first)) return base;
            return candidate;
        } catch (RuntimeException e) {
            return base;
        }
    }

    /** The root-relative path of target, '/'-joined; empty is the server itself. */
    public static String relative(Path base, Path target) {
        return base.equals(target) ? "" : base.relativize(target).toString().replace('\\', '/');
    }

    /** The world container recorded under the server, or the server root. */
    public static Path container(Path server) {
        return containerAt(server, readTrimmed(server.resolve(CONTAINER)));
    }

    /**
     * The world container a Paper server uses: the recorded one wins, else
     * the world-container set in bukkit.yml, else the server root.
     */
    public static Path paperContainer(Path server) {
        String recorded = readTrimmed(server.resolve(CONTAINER));
        // A recorded file that exists but is blank reads as "", not null. It still wins, resolving
        // to the root without consulting bukkit.yml.
        if (recorded != null) return containerAt(server, recorded);
        String yml = readTrimmed(server.resolve("bukkit.yml"));
        Matcher configured = yml == null ? null : WORLD_CONTAINER.matcher(yml);
        return configured != null && configured.find()
                ? containerAt(server, configured.group(1)) : server;
    }

    /**
     * Record target as the server's world container, relative to the root.
     * A target outside the root, or one resolving to the root, removes the
     * record; the file is only rewritten when its content changes.
     */
    public static void recordContainer(Path server, Path target) {
        Path root = server.toAbsolutePath().normalize();
        Path file = root.resolve(CONTAINER);
        Path targetPath = root.resolve(target).normalize();
        String recorded = targetPath.startsWith(root)
                ? relative(root, containerAt(root, relative(root, targetPath))) : "";
        try {
            if (recorded.isEmpty()) {
                Files.deleteIfExists(file);
            } else if (!recorded.equals(readTrimmed(file))) {
                FileReplace.write(file, recorded.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // A failure to record is only logged; callers never see it.
            System.err.println("[Madsi] Couldn't record the world container: " + e.getMessage());
        }
    }

    private static String readTrimmed(Path file) {
        try {
            // A missing file, or one that is not valid UTF-8, gives null; a blank one gives "".
            return Files.readString(file).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The live world's folders — the top folders under the world container
     * that hold the given directories — plus the level-name folder and its
     * nether and end folders when they exist there too. Empty means there is
     * no world yet.
     */
    public static List<Path> liveWorlds(Path server, List<Path> dirs) {
        Path container = container(server);
        List<Path> worlds = new ArrayList<>();
        for (Path dir : dirs) {
            Path top = topFolder(container, dir);
            if (top != null && !worlds.contains(top) && Files.isDirectory(top, LinkOption.NOFOLLOW_LINKS)) {
                worlds.add(top);
            }
        }
        // Level-name folders are added only beside a world already found, never on their own.
        if (worlds.isEmpty()) return worlds;
        String levelName = readSettings(server).getOrDefault("level-name", "world");
        for (String extra : List.of(levelName, levelName + "_nether", levelName + "_the_end")) {
            // A level-name containing a separator or ".." yields null and is ignored.
            Path child = directChild(container, extra);
            if (child != null && !worlds.contains(child) && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                worlds.add(child);
            }
        }
        return worlds;
    }

    /** Lock for saving and copying a live world. */
    public static final ReentrantLock SAVE_LOCK = new ReentrantLock();

    /**
     * Turn saving off and flush the world to disk. Returns whether saving
     * was on before; throws when either command got no answer.
     */
    static boolean quiesce(Function<String, String> command) throws IOException {
        // Saving goes off before the flush, so no autosave starts after the flush has written
        // everything. The return value tells the caller whether saving must be turned back on.
        String saveOff = command.apply("save-off");
        if (saveOff == null || command.apply("save-all flush") == null) {
            throw new IOException("the server didn't confirm its save, so "
                    + "nothing was copied");
        }
        // Any reply without that phrase counts as saving having been on.
        return !saveOff.toLowerCase(Locale.ROOT).contains("already turned off");
    }

    // Paper's folder suffix and vanilla's nested folder, for the nether and the end.
    private static final String[][] DIMENSIONS = {
            {"_nether", "DIM-1"}, {"_the_end", "DIM1"}};

    /**
     * Move the nether and end folders between Paper's and vanilla's layout
     * when a world changes from one server kind to the other; data versions
     * above {@link LevelDat#LAST_OLD_FORMAT} are left as they are.
     */
    static void adaptLayout(Path server, String level, String fromKind, String toKind, int dataVersion)
            throws IOException {
        if (dataVersion > LevelDat.LAST_OLD_FORMAT) return;
        boolean fromPaper = "paper".equals(fromKind);
        boolean toPaper = "paper".equals(toKind);
        // Moves only between "paper" and any other kind; the same side on both ends changes
        // nothing.
        if (fromPaper && !toPaper) toVanillaLayout(server, level);
        else if (!fromPaper && toPaper) toPaperLayout(server, level);
    }

    static void toVanillaLayout(Path server, String level) throws IOException {
        for (String[] dim : DIMENSIONS) {
            Path paperDim = server.resolve(level + dim[0]);
            Path paperDir = paperDim.resolve(dim[1]);
            Path vanillaDir = server.resolve(level).resolve(dim[1]);
            // With level "world", world_nether/DIM-1 moves to world/DIM-1. An existing vanilla
            // folder is never overwritten, and then the Paper folder stays, per the next check.
            if (Files.isDirectory(paperDir, LinkOption.NOFOLLOW_LINKS)
                    && !Files.exists(vanillaDir, LinkOption.NOFOLLOW_LINKS)) {
                Files.move(paperDir, vanillaDir);
            }
            // Drop the Paper folder only once its dimension has moved out.
            if (Files.isDirectory(paperDim, LinkOption.NOFOLLOW_LINKS)
                    && !Files.exists(paperDir, LinkOption.NOFOLLOW_LINKS)) {
                deleteTree(paperDim);
            }
        }
    }

    static void toPaperLayout(Path server, String level) throws IOException {
        for (String[] dim : DIMENSIONS) {
            Path vanillaDir = server.resolve(level).resolve(dim[1]);
            Path paperDir = server.resolve(level + dim[0]).resolve(dim[1]);
            // With level "world", world/DIM1 moves to world_the_end/DIM1. The Paper dimension
            // folder also gets a copy of level.dat, but an existing one is never replaced.
            if (Files.isDirectory(vanillaDir, LinkOption.NOFOLLOW_LINKS)
                    && !Files.exists(paperDir, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectories(paperDir.getParent());
                Files.move(vanillaDir, paperDir);
                Path vanillaLevelDat = server.resolve(level).resolve("level.dat");
                Path paperLevelDat = paperDir.getParent().resolve("level.dat");
                if (Files.isRegularFile(vanillaLevelDat, LinkOption.NOFOLLOW_LINKS)
                        && !Files.exists(paperLevelDat, LinkOption.NOFOLLOW_LINKS)) {
                    Files.copy(vanillaLevelDat, paperLevelDat);
                }
            }
        }
    }

    /** The resolved path when it is an immediate child of base, else null. */
    public static Path directChild(Path base, String name) {
        // "world" gives base/world; "a/b" and ".." give null.
        Path child = base.resolve(name).normalize();
        return base.equals(child.getParent()) ? child : null;
    }

    /** Expand a zip archive into target, rejecting any entry that escapes it. */
    public static void unzip(Path archive, Path target) throws IOException {
        Files.createDirectories(target);
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            var entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The check works only when target is normalized. An entry resolving to target
                // itself, such as "./", is rejected too. Existing files are replaced.
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target) || out.equals(target)) {
                    throw new IOException("unsafe entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Entries may come without their directory entries, so parents are created
                    // here.
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Copy a file or a whole tree from one place to another. */
    public static void copyTree(Path from, Path into) throws IOException {
        copyTree(from, into, () -> false, null);
    }

    /**
     * Copy a file or a whole tree, leaving out session.lock and aborting
     * once stopping turns true. With a skipped list, databases are copied
     * through {@link #snapshot} and files another process keeps busy are
     * added to the list instead of failing the copy.
     */
    public static void copyTree(Path from, Path into, BooleanSupplier stopping,
                         List<Path> skipped) throws IOException {
        // Links are never copied. A link is not a regular file here, and walkFileTree does not
        // follow links, so it reaches visitFile with non-regular attributes and is skipped.
        if (Files.isRegularFile(from, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(into.getParent());
            copyFile(from, into, skipped);
            return;
        }
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                // The relative part is resolved as a string so that into may belong to another
                // file system provider than from.
                Files.createDirectories(into.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Stopping aborts with an exception and leaves the files copied so far in place.
                if (stopping.getAsBoolean()) throw new IOException("the server is stopping");
                // session.lock belongs to the running server and is never copied.
                if (attrs.isRegularFile() && !file.getFileName().toString().equals("session.lock")) {
                    copyFile(file, into.resolve(from.relativize(file).toString()), skipped);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void copyFile(Path from, Path to, List<Path> skipped) throws IOException {
        if (skipped == null) {
            Files.copy(from, to);
            return;
        }
        // Only sidecars with a real database beside them are dropped here. A -shm sidecar is
        // skipped and never copied, because DB_GROUP does not include it.
        if (isJournal(from)) return; // part of the database's group, carried by its snapshot
        if (isDatabase(from)) {
            if (!snapshot(from, to)) skipped.add(from);
            return;
        }
        try {
            // No REPLACE_EXISTING here, so an existing target fails the copy. Callers clear
            // targets first.
            Files.copy(from, to);
        } catch (IOException e) {
            // A file that reads fine now failed for a real reason; one that
            // still can't be opened is busy, so its partial copy goes and it
            // is reported instead.
            if (readable(from)) throw e;
            Files.deleteIfExists(to);
            skipped.add(from);
        }
    }

    /** File extensions that are never treated as databases. */
    static final Set<String> STORED = Set.of("mca", "mcc", "dat", "dat_old",
            "jar", "disabled", "zip", "gz", "png", "ogg");

    /** A db file's atomic set: the main file and its write-ahead sidecars. */
    static final List<String> DB_GROUP = List.of("", "-wal", "-journal");

    /**
     * This is the 16-byte SQLite file header, including its final NUL.
     */
    private static final byte[] SQLITE = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * This is both the quiet window and the pause between attempts. Five attempts add at most four
     * 200 ms pauses, plus copy time.
     */
    private static final long DB_QUIET_MS = 200;
    private static final int DB_TRIES = 5;

    /** Open the file for reading and release it at once; false means busy. */
    static boolean readable(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            // An empty file returns -1 here and still counts as readable.
            in.read();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether a file is a database that needs a group-consistent snapshot
     * rather than a raw copy: H2 files by their extension, known stored
     * extensions never, everything else by the SQLite header.
     */
    static boolean isDatabase(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".mv.db") || name.endsWith(".h2.db")) return true;
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && STORED.contains(name.substring(dot + 1))) return false;
        byte[] header = new byte[SQLITE.length];
        try (InputStream in = Files.newInputStream(file)) {
            // A file shorter than the 16-byte header is never a database.
            return in.readNBytes(header, 0, header.length) == header.length
                    && Arrays.equals(header, SQLITE);
        } catch (IOException e) {
            return false;
        }
    }

    /** A sqlite sidecar whose database sits beside it. */
    static boolean isJournal(Path file) {
        String name = file.getFileName().toString();
        for (String suffix : List.of("-wal", "-journal", "-shm")) {
            // A file named only "-wal" has no database name to look for.
            if (name.endsWith(suffix) && name.length() != suffix.length()) {
                Path database = file.resolveSibling(name.substring(0,
                        name.length() - suffix.length()));
                return Files.isRegularFile(database, LinkOption.NOFOLLOW_LINKS)
                        && isDatabase(database);
            }
        }
        return false;
    }

    /**
     * Copy a database together with its write-ahead sidecars as one
     * consistent set: once the group has been untouched for
     * {@link #DB_QUIET_MS}, it is copied, and the copy is accepted when
     * sizes and modification times did not change meanwhile. After
     * {@link #DB_TRIES} attempts, or when a member is busy, the partial copy
     * is removed and false is returned.
     *
     * @param source the database file
     * @param copy where its snapshot goes
     * @return true when the snapshot is complete
     * @throws IOException when a readable member fails to copy, or the wait
     *     is interrupted
     */
    static boolean snapshot(Path source, Path copy) throws IOException {
        Files.createDirectories(copy.getParent());
        for (int attempt = 0; attempt < DB_TRIES; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(DB_QUIET_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("the copy was interrupted");
                }
            }
            long[] state = dbState(source);
            long newest = 0;
            for (int i = 1; i < state.length; i += 2) newest = Math.max(newest, state[i]);
            // A change within the last DB_QUIET_MS means a writer may still be active, so this
            // attempt is spent without copying. Missing members read -1 and never count as recent.
            if (System.currentTimeMillis() - newest < DB_QUIET_MS) continue;
            // Any earlier attempt's copy is cleared first. Otherwise a sidecar that has since
            // disappeared from the source would linger beside the new copy, and Files.copy would
            // refuse existing targets.
            dropGroup(copy);
            for (int i = 0; i < DB_GROUP.size(); i++) {
                // A member missing at the state read is not copied.
                if (state[2 * i] < 0) continue;
                Path part = source.resolveSibling(source.getFileName() + DB_GROUP.get(i));
                try {
                    Files.copy(part,
                            copy.resolveSibling(copy.getFileName() + DB_GROUP.get(i)),
                            LinkOption.NOFOLLOW_LINKS);
                } catch (IOException e) {
                    if (readable(part)) throw e;
                    dropGroup(copy);
                    return false;
                }
            }
            // The copy is kept only when every member's size and modification time match the state
            // read before copying. Any difference means the group changed mid-copy, and the loop
            // tries again.
            if (Arrays.equals(state, dbState(source))) return true;
        }
        dropGroup(copy);
        return false;
    }

    private static void dropGroup(Path file) throws IOException {
        for (String suffix : DB_GROUP) {
            Files.deleteIfExists(file.resolveSibling(file.getFileName() + suffix));
        }
    }

    /** size+mtime per group member; a missing member reads -1 for both. */
    private static long[] dbState(Path file) throws IOException {
        // The layout is [size, mtime] for the main file, then -wal, then -journal, six longs in
        // all. A main file of 1024 bytes with no sidecars reads {1024, t, -1, -1, -1, -1}. Errors
        // other than a missing file propagate.
        long[] state = new long[DB_GROUP.size() * 2];
        for (int i = 0; i < DB_GROUP.size(); i++) {
            Path part = file.resolveSibling(file.getFileName() + DB_GROUP.get(i));
            try {
                BasicFileAttributes attrs = Files.readAttributes(part, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
                state[2 * i] = attrs.size();
                state[2 * i + 1] = attrs.lastModifiedTime().toMillis();
            } catch (NoSuchFileException gone) {
                state[2 * i] = -1;
                state[2 * i + 1] = -1;
            }
        }
        return state;
    }

    /** Total bytes of the regular files under a tree, unreadable files skipped. */
    public static long treeSize(Path root) {
        // An AtomicLong holds the running total because the anonymous visitor cannot assign a
        // local variable. A missing root reaches visitFileFailed and gives 0.
        AtomicLong size = new AtomicLong();
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) size.addAndGet(attrs.size());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // an unreadable top directory skips the whole walk; a partial
            // estimate is still the best available one
        }
        return size.get();
    }

    /** Remove a file or a folder and everything under it; absent is fine. */
    public static void deleteTree(Path root) throws IOException {
        // A link to a folder is deleted as a link; the walk never follows links, so linked
        // contents stay.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(root);
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // An error while listing the folder is rethrown before the folder is deleted.
                if (exc != null) throw exc;
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Read a properties file; missing or unreadable yields empty. */
    public static Properties loadProperties(Path file) {
        Properties properties = new Properties();
        try {
            byte[] bytes = Files.readAllBytes(file);
            String text;
            try {
                // A fresh decoder reports malformed input rather than replacing it, so invalid
                // UTF-8 reaches the fallback. ISO-8859-1 decodes any bytes.
                text = StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException notUtf8) {
                // not valid UTF-8: read it as ISO-8859-1 instead
                text = new String(bytes, StandardCharsets.ISO_8859_1);
            }
            properties.load(new StringReader(text));
        } catch (IOException ignored) {
        }
        return properties;
    }

    /** A numeric property, zero when missing or malformed. */
    public static long millis(Properties properties, String key) {
        try {
            // Surrounding spaces are trimmed: " 1500 " gives 1500, while "1.5" or "abc" give 0.
            return Long.parseLong(properties.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Store properties through FileReplace. */
    public static void storeProperties(Path file, Properties properties) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Even with a null comment, Properties.store writes a timestamp comment line.
        properties.store(out, null);
        FileReplace.write(file, out.toByteArray());
    }

    /** The travelling subset of the server's server.properties. */
    public static Map<String, String> readSettings(Path server) {
        return pick(loadProperties(server.resolve("server.properties")));
    }

    /** The curated subset out of a properties set, in write order. */
    public static Map<String, String> pick(Properties properties) {
        // Keys keep SETTINGS order, and absent keys are left out rather than written blank.
        Map<String, String> picked = new LinkedHashMap<>();
        for (String key : SETTINGS) {
            String value = properties.getProperty(key);
            if (value != null) picked.put(key, value);
        }
        return picked;
    }

    /**
     * Merge settings into server.properties, replacing keys in place and
     * appending the rest, so machine-local lines survive. Creates the file
     * when it doesn't exist.
     */
    public static void setProperties(Path file, Map<String, String> values) throws IOException {
        // This copy lets putIfAbsent work without touching the caller's map, which may be
        // immutable.
        values = new LinkedHashMap<>(values);
        // A flat world without generator settings gets the default flat layout.
        String type = values.getOrDefault("level-type", "").toLowerCase(Locale.ROOT);
        // Whitespace is removed so "{ }" counts as empty. Only the file's own generator-settings
        // is checked, and a value passed in by the caller wins through putIfAbsent.
        String settings = loadProperties(file).getProperty("generator-settings", "")
                .replaceAll("\\s", "");
        if ((type.equals("minecraft:flat") || type.equals("flat"))
                && (settings.isEmpty() || settings.equals("{}"))) {
            values.putIfAbsent("generator-settings", FLAT_PRESET);
        }
        List<String> lines;
        if (Files.exists(file)) {
            // Reading and writing ISO-8859-1 maps every byte to one char and back, so untouched
            // lines keep their exact bytes, whatever their encoding.
            lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.ISO_8859_1));
        } else {
            lines = new ArrayList<>();
        }
        Set<String> written = new HashSet<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int eq = line.indexOf('=');
            if (eq >= 0 && !line.stripLeading().startsWith("#")) {
                String key = line.substring(0, eq).trim();
                // Only the first line for a key is replaced; later lines with the same key stay as
                // they are.
                if (values.containsKey(key) && written.add(key)) {
                    lines.set(i, key + "=" + escape(values.get(key)));
                }
            }
        }
        values.forEach((key, value) -> {
            if (!written.contains(key)) lines.add(key + "=" + escape(value));
        });
        writeLines(file, lines);
    }

    // The default flat layout: bedrock, two dirt, grass, plains, with
    // strongholds and villages.
    private static final String FLAT_PRESET = "{\"layers\":[{\"block\":\"minecraft:bedrock\",\"height\":1},"
            + "{\"block\":\"minecraft:dirt\",\"height\":2},{\"block\":\"minecraft:grass_block\",\"height\":1}],"
            + "\"biome\":\"minecraft:plains\",\"structure_overrides\":[\"minecraft:strongholds\",\"minecraft:villages\"]}";

    /** Write settings as a fresh file, every value escaped individually. */
    public static void writeProperties(Path file, Map<String, String> values) throws IOException {
        List<String> lines = new ArrayList<>();
        values.forEach((key, value) -> lines.add(key + "=" + escape(value)));
        Files.createDirectories(file.getParent());
        writeLines(file, lines);
    }

    /** Write the lines as ISO-8859-1, the properties format's encoding, through FileReplace. */
    private static void writeLines(Path file, List<String> lines) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : lines) text.append(line).append(System.lineSeparator());
        FileReplace.write(file, text.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Escape a property value. Escapes the separators and comment markers,
     * so any motd or seed string survives the format.
     */
    private static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '=' -> out.append("\\=");
                case ':' -> out.append("\\:");
                case '!' -> out.append("\\!");
                case '#' -> out.append("\\#");
                // Only a leading space is escaped, because loading strips leading whitespace from
                // a value. " hi there" becomes "\ hi there".
                case ' ' -> out.append(i == 0 ? "\\ " : " ");
                case '\t' -> out.append("\\t");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04X", (int) c));
                    else out.append(c);
                }
            }
        }
        return out.toString();
    }

}
