package link.madsi.core.world;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import link.madsi.core.MadsiCore;
import link.madsi.core.launch.Launcher;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.update.ModLifecycle;
import link.madsi.core.update.PackInstaller;
import link.madsi.core.util.FileReplace;

// Keeps world backups in .madsi/backups/ and carries out world resets and restores
// queued for the next start. A backup made here is a zip of the worlds, with the
// modpack folders in a .pack.zip beside it and a .json record; worlds set aside by a
// reset or restore, or kept from a replaced world, are plain folders there instead.
public final class WorldStore {
    private static final String BACKUPS = "backups";
    private static final String PENDING = "pending-world.json";
    private static final String RESULT = "world-result.json";
    private static final String RESTORE_TMP = "restore-tmp";
    private static final String DB_TMP = "backup-db";
    private static final String LOCK = "session.lock";

    // A reset or restore queued for the next start.
    //   requestedAt - epoch millis when it was queued.
    //   movingTo - the backup the live world is being moved into, chosen and written
    //              before anything is moved, so a cut-off start reuses it.
    //   movedTo - set once the live world is fully in that backup.
    //   settings - the server.properties values a reset puts in place.
    //   pack - the modpack folders a restore brings back with the worlds.
    //   keep - how many scheduled backups per world to keep afterwards.
    public record Pending(String action, List<String> worlds, String seed, String backup,
                          long requestedAt, String movedTo, String movingTo,
                          Map<String, String> settings, List<String> pack, Integer keep,
                          String platform, String mc, Boolean forPack) {
        /**
         * Clears movedTo. moved sets both fields to the same backup, so movingTo stays set after
         * the move.
         */
        Pending moving(String to) {
            return new Pending(action, worlds, seed, backup, requestedAt, null, to, settings,
                    pack, keep, platform, mc, forPack);
        }

        Pending moved(String to) {
            return new Pending(action, worlds, seed, backup, requestedAt, to, to, settings,
                    pack, keep, platform, mc, forPack);
        }
    }

    // A backup's record: its name, worlds, modpack folders, version, settings, the
    // active world it came from, whether it is pinned, and the files left out because
    // they were in use.
    record Meta(String name, List<String> worlds, List<String> pack, String platform,
                String mc, Map<String, String> settings, String world, Boolean pinned,
                List<String> skipped) {
        Meta named(String to) {
            return new Meta(to, worlds, pack, platform, mc, settings, world, pinned, skipped);
        }

        Meta pinned(boolean to) {
            return new Meta(name, worlds, pack, platform, mc, settings, world, to, skipped);
        }

        Meta skipping(List<String> to) {
            return new Meta(name, worlds, pack, platform, mc, settings, world, pinned,
                    to.isEmpty() ? null : to);
        }
    }

    // The outcome of the last reset or restore, or of a failed backup, for the Backups
    // tab.
    private record Result(String action, boolean ok, String error, String backup, long at) {
    }

    // Reports the bytes written by a running backup.
    private interface Progress {
        void add(long bytes);
    }

    /**
     * Group 1 is the UTC stamp, group 2 the reason, and group 3 ".zip" for a zip backup. Folder
     * backups have no extension.
     */
    private static final Pattern NAME = Pattern.compile(
            "^(\\d{8}-\\d{6})-(manual|scheduled|reset|restore)(\\.zip)?$");
    // Reset and restore backups are always pinned.
    private static final Set<String> SAFETY = Set.of("reset", "restore");
    // Level seeds: up to 64 letters, digits, spaces and these: _.,'!?-
    private static final Pattern SEED = Pattern.compile("^[A-Za-z0-9 _.,'!?-]{0,64}$");
    // Longest backup name.
    private static final int MAX_NAME = 64;
    // Most backups a keep count may ask for.
    private static final int MAX_KEEP = 100;
    // Settings a reset may change, with the only values accepted for each.
    private static final Map<String, Set<String>> REGEN = Map.of(
            "level-type", Set.of("minecraft:normal", "minecraft:flat",
                    "minecraft:large_biomes", "minecraft:amplified"),
            "generate-structures", Set.of("true", "false"),
            "hardcore", Set.of("true", "false"),
            "gamemode", Set.of("survival", "creative", "adventure", "spectator"),
            "difficulty", Set.of("peaceful", "easy", "normal", "hard"));
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    // Free space to leave on the drive besides a backup's own size.
    private static final long HEADROOM = 512L << 20;
    private static final Gson GSON = new Gson();

    // Held while a restore with a modpack is checked against a pending pack swap and
    // queued.
    public static final Object PACK_SWAP = new Object();

    private final PlatformAdapter adapter;
    private final Path root;
    private final Function<String, String> console;
    private final Predicate<String> inUse;
    // True while a modpack swap is pending.
    private final BooleanSupplier packSwapPending;
    // Epoch-millis start, bytes done, total bytes of the running backup (null=idle).
    private final AtomicReference<long[]> running = new AtomicReference<>();
    private final AtomicBoolean sending = new AtomicBoolean();
    // Backup descriptions, keyed by the file name, so polling doesn't re-read every
    // record; an entry is dropped when its backup's record changes.
    private final Map<String, JsonObject> described = new ConcurrentHashMap<>();
    // Set as the server starts to shut down, so a running backup stops.
    private volatile boolean stopping;

    public WorldStore(PlatformAdapter adapter, Function<String, String> console,
                      Predicate<String> inUse, BooleanSupplier packSwapPending) {
        this.adapter = adapter;
        this.root = adapter.gameDir().toAbsolutePath().normalize();
        this.console = console;
        this.inUse = inUse;
        this.packSwapPending = packSwapPending;
    }

    // --- Layout ---

    private static Path madsiDir(Path root) {
        return root.resolve(".madsi");
    }

    private static Path backupsDir(Path root) {
        return madsiDir(root).resolve(BACKUPS);
    }

    private static String stem(String id) {
        // "x.zip" loses its last 4 characters. A folder id is already a stem.
        return id.endsWith(".zip") ? id.substring(0, id.length() - 4) : id;
    }

    private static Path metaFile(Path root, String id) {
        return backupsDir(root).resolve(stem(id) + ".json");
    }

    private static Path packZip(Path root, String id) {
        return backupsDir(root).resolve(stem(id) + ".pack.zip");
    }

    // --- Listing ---

    public JsonObject list() {
        JsonObject out = new JsonObject();
        out.addProperty("type", "world_list");

        JsonArray backups = new JsonArray();
        Path dir = backupsDir(root);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> children = Files.list(dir)) {
                // Only backups match NAME. The .pack.zip, .json and .part files beside them don't,
                // so they are never listed on their own.
                children
                        .filter(p -> NAME.matcher(p.getFileName().toString()).matches())
                        .sorted((a, b) -> b.getFileName().compareTo(a.getFileName()))
                        .forEach(p -> backups.add(describe(p)));
            } catch (IOException e) {
                MadsiCore.LOGGER.warn("[Madsi] Couldn't list backups: {}", e.getMessage());
            }
        }
        out.add("backups", backups);

        JsonArray worlds = new JsonArray();
        liveWorlds().forEach(w ->
                worlds.add(root.relativize(w).toString().replace('\\', '/')));
        out.add("worlds", worlds);
        out.add("properties", GSON.toJsonTree(WorldFiles.readSettings(root)));
        try {
            out.addProperty("freeBytes", Files.getFileStore(root).getUsableSpace());
        } catch (IOException ignored) {
        }

        long[] run = running.get();
        if (run != null) {
            JsonObject r = new JsonObject();
            r.addProperty("startedAt", run[0]);
            r.addProperty("doneBytes", run[1]);
            r.addProperty("totalBytes", run[2]);
            out.add("running", r);
        }

        Pending pending = readPending(root);
        if (pending != null) out.add("pending", GSON.toJsonTree(pending));
        Result result = read(madsiDir(root).resolve(RESULT), Result.class);
        if (result != null) out.add("last", GSON.toJsonTree(result));
        return out;
    }

    private JsonObject describe(Path backup) {
        return described.computeIfAbsent(backup.getFileName().toString(), id -> {
        Matcher m = NAME.matcher(id);
        // matches() must run before group(). It always succeeds here, as list() passes only names
        // that match NAME.
        m.matches();
        boolean archive = m.group(3) != null;
        Meta meta = read(metaFile(root, id), Meta.class);

        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("kind", archive ? "zip" : "folder");
        o.addProperty("reason", m.group(2));
        // The stamp holds no zone. It is read as UTC because freshStem writes it in UTC.
        o.addProperty("createdAt", LocalDateTime.parse(m.group(1), STAMP)
                .toInstant(ZoneOffset.UTC).toEpochMilli());
        // A zip backup's size counts its pack zip. A folder holds its pack inside, so the tree
        // size covers it.
        o.addProperty("bytes", archive ? fileSize(backup) + fileSize(packZip(root, id))
                : WorldFiles.treeSize(backup));
        JsonArray names = new JsonArray();
        backupWorlds(root, id).forEach(names::add);
        o.add("worlds", names);
        o.addProperty("name", meta == null ? null : meta.name());
        o.addProperty("pack", hasPack(root, id));
        o.addProperty("mc", meta == null ? null : meta.mc());
        o.addProperty("platform", meta == null ? null : meta.platform());
        o.addProperty("world", meta == null ? null : meta.world());
        // Reset and restore backups show as pinned whatever their record says.
        o.addProperty("pinned", SAFETY.contains(m.group(2))
                || meta != null && Boolean.TRUE.equals(meta.pinned()));
        if (meta != null && meta.skipped() != null)
            o.add("skipped", GSON.toJsonTree(meta.skipped()));
        return o;
        });
    }

    private static long fileSize(Path p) {
        try {
            return Files.size(p);
        } catch (IOException e) {
            return 0;
        }
    }

    static boolean hasPack(Path root, String id) {
        // A zip backup keeps its modpack in the .pack.zip beside it, and a folder backup in a
        // .madsi-pack subfolder.
        return id.endsWith(".zip") ? Files.isRegularFile(packZip(root, id), LinkOption.NOFOLLOW_LINKS)
                : Files.isDirectory(backupsDir(root).resolve(id).resolve(".madsi-pack"),
                LinkOption.NOFOLLOW_LINKS);
    }

    // A backup's world names, from its record, or else from the backup itself.
    private static Collection<String> backupWorlds(Path root, String id) {
        Meta meta = read(metaFile(root, id), Meta.class);
        // A record with a worlds list wins over the folders the backup holds.
        if (meta != null && meta.worlds() != null) return meta.worlds();
        Path target = backupsDir(root).resolve(id);
        Set<String> names = new LinkedHashSet<>();
        if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            try {
                for (String n : WorldFiles.childDirs(target))
                    if (!n.equals(".madsi-pack")) names.add(n);
            } catch (IOException ignored) {
            }
        } else {
            try (ZipFile zip = new ZipFile(target.toFile())) {
                Enumeration<? extends ZipEntry> es = zip.entries();
                while (es.hasMoreElements()) {
                    String n = es.nextElement().getName();
                    int slash = n.indexOf('/');
                    // The first path segment of each entry is a world name.
                    // "world/region/r.0.0.mca" adds "world", and entries with no slash add
                    // nothing.
                    if (slash > 0) names.add(n.substring(0, slash));
                }
            } catch (IOException ignored) {
            }
        }
        return names;
    }

    private List<Path> liveWorlds() {
        return WorldFiles.liveWorlds(root, adapter.worldDirs());
    }

    private List<Path> livePack() {
        List<Path> out = new ArrayList<>();
        for (String g : WorldFiles.packDirs(adapter.platformName())) {
            Path dir = root.resolve(g);
            if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) out.add(dir);
        }
        return out;
    }

    private static List<String> names(List<Path> dirs) {
        return dirs.stream().map(p -> p.getFileName().toString()).toList();
    }

    private static boolean validName(String name) {
        // Null or blank means no name and is accepted. The length limit applies to the stripped
        // name, while control characters are refused anywhere.
        return name == null || name.isBlank()
                || (name.strip().length() <= MAX_NAME
                && name.chars().noneMatch(Character::isISOControl));
    }

    private static String cleanName(String name) {
        return name == null || name.isBlank() ? null : name.strip();
    }

    private static boolean badKeep(Integer keep) {
        // Null means no pruning; otherwise the count must be 1 to 100.
        return keep != null && (keep < 1 || keep > MAX_KEEP);
    }

    // --- Creating ---

    // Starts a manual or scheduled backup of the live worlds and modpack folders on a
    // background thread. Returns null, or an error code.
    public String startBackup(String name, String reason, Integer keep) {
        if (!"manual".equals(reason) && !"scheduled".equals(reason)) return "bad_request";
        if (badKeep(keep)) return "bad_request";
        if (!validName(name)) return "bad_name";
        List<Path> worlds = liveWorlds();
        if (worlds.isEmpty()) return "no_world";
        if (linkedWorld()) return "world_link";
        List<Path> pack = livePack();
        long total = 0;
        // doneBytes counts bytes read from the files, not bytes written to the zip, so it ends
        // near this total. It stays below it when files are left out.
        for (Path w : worlds) total += WorldFiles.treeSize(w);
        for (Path p : pack) total += WorldFiles.treeSize(p);
        // Only one backup runs at a time. The array is replaced, never changed in place, so list()
        // always reads a matching triple.
        if (!running.compareAndSet(null, new long[]{System.currentTimeMillis(), 0, total}))
            return "busy";
        try {
            // Needs the uncompressed size plus HEADROOM, 512 << 20 = 536,870,912 bytes (512 MiB),
            // free. A 2 GiB world needs 2.5 GiB.
            boolean room = Files.getFileStore(root).getUsableSpace() >= total + HEADROOM;
            // A scheduled backup prunes older scheduled ones of the active world first,
            // keeping one fewer so this one fits the keep count.
            if (!room && "scheduled".equals(reason) && keep != null && keep > 1) {
                // Skipped for keep 1, as keeping one fewer would delete every scheduled backup of
                // the world.
                prune(root, keep - 1, WorldSwap.activeId(root), spare());
                room = Files.getFileStore(root).getUsableSpace() >= total + HEADROOM;
            }
            if (!room) {
                // running is cleared on every early return; otherwise every later backup would get
                // "busy".
                running.set(null);
                return "disk_full";
            }
        } catch (IOException e) {
            running.set(null);
            return "io";
        }
        final long need = total;
        Thread t = new Thread(() ->
                runBackup(worlds, pack, cleanName(name), reason, keep, need), "Madsi-Backup");
        t.setDaemon(true);
        t.start();
        return null;
    }

    private void runBackup(List<Path> worlds, List<Path> pack, String name, String reason,
                           Integer keep, long total) {
        // Held from quiescing until save-on, so other holders of SAVE_LOCK wait for the whole
        // backup.
        WorldFiles.SAVE_LOCK.lock();
        // Saving is turned back on only when quiescing reports it turned it off.
        boolean turnedOff = true;
        try {
            // turnedOff starts true, so save-on is still sent if quiesce throws.
            turnedOff = WorldFiles.quiesce(console);
            AtomicLong done = new AtomicLong();
            Meta meta = new Meta(name, names(worlds), pack.isEmpty() ? null : names(pack),
                    adapter.platformName(), adapter.mcVersion(),
                    WorldFiles.readSettings(root), WorldSwap.activeId(root), null, null);
            write(worlds, pack, meta, reason, bytes ->
                    running.set(new long[]{running.get()[0], done.addAndGet(bytes), total}));
            // After writing, scheduled backups are pruned to the full keep count across all
            // worlds, sparing a pending restore's backup and any in use.
            if (keep != null && "scheduled".equals(reason)) prune(root, keep, null, spare());
            // A backup that works clears an earlier failed backup's result.
            Result seen = read(madsiDir(root).resolve(RESULT), Result.class);
            // Only a failed backup's result is cleared. The last reset or restore result stays.
            if (seen != null && "backup".equals(seen.action()))
                deleteQuietly(madsiDir(root).resolve(RESULT));
        } catch (Exception e) {
            MadsiCore.LOGGER.error("[Madsi] World backup failed: {}", e.getMessage());
            writeResult(root, new Result("backup", false, e.getMessage(), null,
                    System.currentTimeMillis()));
        } finally {
            if (turnedOff) console.apply("save-on");
            WorldFiles.SAVE_LOCK.unlock();
            running.set(null);
        }
    }

    // Backups that must not be pruned: the one a pending restore uses, and any in use.
    private Predicate<String> spare() {
        Pending pending = readPending(root);
        // && binds tighter than ||, so an in-use backup is spared even when nothing is pending.
        return id -> pending != null && id.equals(pending.backup()) || inUse.test(id);
    }

    private String write(List<Path> worlds, List<Path> pack, Meta meta, String reason,
                         Progress progress) throws IOException {
        Files.createDirectories(backupsDir(root));
        // A free stem even when several are taken in the same second, so one backup can
        // never write over another.
        String id = freshStem(root, reason) + ".zip";
        try {
            List<String> skipped = new ArrayList<>();
            Path packZip = packZip(root, id);
            // The pack zip gets its final name first. If the worlds zip then fails, the catch
            // deletes it. If the start is cut off instead, dropPartials finds a pack zip with no
            // backup beside it and deletes it.
            if (!pack.isEmpty())
                FileReplace.move(zipPart(packZip, pack, ".madsi-pack/", skipped,
                        progress), packZip);
            Path worldsZip = zipPart(backupsDir(root).resolve(id), worlds, "", skipped,
                    progress);
            // The record goes in before the zip gets its final name, so no finished
            // backup is ever missing one.
            writeJson(metaFile(root, id), meta.skipping(skipped));
            FileReplace.move(worldsZip, backupsDir(root).resolve(id));
            FileReplace.sync(backupsDir(root));
            if (!skipped.isEmpty())
                MadsiCore.LOGGER.warn("[Madsi] Left out of the backup, as they were in use: {}",
                        skipped);
            MadsiCore.LOGGER.info("[Madsi] World backed up to .madsi/backups/{}", id);
            return id;
        } catch (IOException | RuntimeException e) {
            // Removes every file this backup may have made, so a failed backup leaves nothing
            // under its stem.
            Path packZip = packZip(root, id);
            deleteQuietly(backupsDir(root).resolve(id + ".part"));
            deleteQuietly(packZip.resolveSibling(packZip.getFileName() + ".part"));
            deleteQuietly(packZip);
            deleteQuietly(metaFile(root, id));
            throw e;
        }
    }

    public void onServerStopping() {
        // The backup thread reads this for each file. It is volatile so that thread sees the
        // write.
        stopping = true;
    }

    // The first stem, from now on a second at a time, that no backup file uses yet.
    private static String freshStem(Path root, String reason) {
        // UTC, matching how describe reads the stamp back.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        for (int n = 0; ; n++) {
            String stem = now.plusSeconds(n).format(STAMP) + "-" + reason;
            Path dir = backupsDir(root);
            // A stem is taken by a folder backup, a zip, a zip still being written, or a record
            // (keepAsBackup writes its record before moving the folder in). If the stem for
            // 12:00:00 is taken, the one for 12:00:01 is tried, and so on.
            if (!Files.exists(dir.resolve(stem), LinkOption.NOFOLLOW_LINKS)
                    && !Files.exists(dir.resolve(stem + ".zip"), LinkOption.NOFOLLOW_LINKS)
                    && !Files.exists(dir.resolve(stem + ".zip.part"), LinkOption.NOFOLLOW_LINKS)
                    && !Files.exists(dir.resolve(stem + ".json"), LinkOption.NOFOLLOW_LINKS))
                return stem;
        }
    }

    // --- Zipping ---

    // Zips the folders into a .part file next to =zip=, synced to disk.
    private Path zipPart(Path zip, List<Path> dirs, String prefix, List<String> skipped,
                         Progress progress) throws IOException {
        // The worlds part is "<stem>.zip.part" and the pack part "<stem>.pack.zip.part".
        // dropPartials deletes either after a cut-off start.
        Path out = zip.resolveSibling(zip.getFileName() + ".part");
        // Scratch folder for database snapshots, removed once the zip is written.
        Path dbCopy = madsiDir(root).resolve(DB_TMP);
        try (OutputStream fos = Files.newOutputStream(out)) {
            zip(dirs, fos, dbCopy, prefix, skipped, progress);
        } finally {
            if (Files.exists(dbCopy, LinkOption.NOFOLLOW_LINKS))
                WorldFiles.deleteTree(dbCopy);
        }
        FileReplace.sync(out);
        return out;
    }

    // Zips the folders. With =dbCopy= set (a backup), databases are zipped from
    // snapshots and files that can't be read are recorded in =skipped=; without it (a
    // send), world config files are left out and an unreadable file fails the zip.
    private void zip(List<Path> dirs, OutputStream raw, Path dbCopy, String prefix,
                     List<String> skipped, Progress progress) throws IOException {
        ZipOutputStream out = new ZipOutputStream(raw);
        byte[] buffer = new byte[64 * 1024];
        for (Path dir : dirs) {
            Path dirParent = dir.getParent();
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    // Checked for each file, so a stop ends the backup within one file, and the
                    // failure removes the .part files.
                    if (stopping) throw new IOException("the server is stopping");
                    String fileName = file.getFileName().toString();
                    // Relative to the world's parent, so every entry starts with the world
                    // folder's name. backupWorlds reads that name back from the first path
                    // segment.
                    String rel = dirParent.relativize(file).toString().replace('\\', '/');
                    // Lock files, temp files and protected files never go in. A backup also leaves
                    // out journal files and zips databases from snapshots. A send leaves out world
                    // config files.
                    if (!attrs.isRegularFile()
                            || fileName.equals(LOCK)
                            || fileName.endsWith(".madsi-tmp")
                            || WorldFiles.isProtected(rel, file)
                            || (dbCopy != null && WorldFiles.isJournal(file))
                            || (dbCopy == null && WorldFiles.isWorldConfig(rel)))
                        return FileVisitResult.CONTINUE;
                    if (dbCopy != null && WorldFiles.isDatabase(file)) {
                        // A database that can't be snapshotted is left out and recorded.
                        if (!WorldFiles.snapshot(file, dbCopy.resolve("db"))) {
                            skipped.add(prefix + rel);
                            return FileVisitResult.CONTINUE;
                        }
                        // Each snapshot file is added under the database's path plus its
                        // extension. One that exists but can't be read fails the backup, unlike a
                        // live file.
                        for (String ext : WorldFiles.DB_GROUP) {
                            Path copy = dbCopy.resolve("db" + ext);
                            if (Files.exists(copy) && !put(out, rel + ext, copy, buffer, progress))
                                throw new IOException("couldn't read the copy of " + rel);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                    if (put(out, rel, file, buffer, progress)) return FileVisitResult.CONTINUE;
                    // In a backup, an unreadable live file is left out and listed. In a send it
                    // fails the whole send.
                    if (dbCopy != null) {
                        skipped.add(prefix + rel);
                        return FileVisitResult.CONTINUE;
                    }
                    throw new IOException("couldn't read " + rel);
                }
            });
        }
        // Closing the zip stream also closes =raw=.
        out.close();
    }

    // Adds one file, if it can be read. False only if it can't be opened or its first
    // read fails, before any entry is started for it. Any failure after that throws.
    private static boolean put(ZipOutputStream out, String rel, Path file, byte[] buffer,
                               Progress progress) throws IOException {
        final InputStream in;
        try {
            in = Files.newInputStream(file);
        } catch (IOException openError) {
            return false;
        }
        // The first read comes before putNextEntry, so a file that fails there leaves no
        // half-written entry. An empty file reads -1 and still gets an empty entry.
        try (in) {
            int n;
            try {
                n = in.read(buffer);
            } catch (IOException readError) {
                return false;
            }
            startEntry(out, rel);
            while (n > 0) {
                out.write(buffer, 0, n);
                progress.add(n);
                n = in.read(buffer);
            }
        }
        out.closeEntry();
        return true;
    }

    // A new entry, stored uncompressed when its extension is in WorldFiles.STORED and
    // compressed at the fastest level otherwise.
    private static void startEntry(ZipOutputStream out, String rel) throws IOException {
        int dot = rel.lastIndexOf('.');
        // Only a dot after the last slash counts as an extension. "world/region/r.0.0.mca" gives
        // "mca", while "a.b/level" gives none and is compressed.
        boolean stored = dot > rel.lastIndexOf('/')
                && WorldFiles.STORED.contains(rel.substring(dot + 1).toLowerCase(Locale.ROOT));
        // The level set before putNextEntry applies to that entry.
        out.setLevel(stored ? Deflater.NO_COMPRESSION : Deflater.BEST_SPEED);
        out.putNextEntry(new ZipEntry(rel));
    }

    // Copies an archive's file entries, leaving out world config files.
    private static void zipWithoutConfigs(Path source, OutputStream raw) throws IOException {
        ZipOutputStream out = new ZipOutputStream(raw);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(source))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory() || WorldFiles.isWorldConfig(entry.getName())) continue;
                startEntry(out, entry.getName());
                in.transferTo(out);
                out.closeEntry();
            }
        }
        out.close();
    }

    private static boolean hasWorldConfig(Path zip) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            return file.stream().anyMatch(e -> WorldFiles.isWorldConfig(e.getName()));
        }
    }

    // --- Renaming ---

    private Path backup(String id) {
        // Only names matching NAME are accepted. They hold no path separator, so the result always
        // lies directly in the backups folder.
        if (id == null || !NAME.matcher(id).matches()) return null;
        Path target = backupsDir(root).resolve(id);
        return Files.exists(target, LinkOption.NOFOLLOW_LINKS) ? target : null;
    }

    public String rename(String id, String name) {
        if (backup(id) == null) return "not_found";
        if (!validName(name)) return "bad_name";
        Meta meta = read(metaFile(root, id), Meta.class);
        if (meta == null) {
            // A backup with no record gets one, with its worlds taken from the backup itself.
            meta = new Meta(cleanName(name), new ArrayList<>(backupWorlds(root, id)),
                    null, null, null, null, null, null, null);
        } else {
            meta = meta.named(cleanName(name));
        }
        try {
            writeJson(metaFile(root, id), meta);
            described.remove(id);
            return null;
        } catch (IOException e) {
            return "io";
        }
    }

    // Files a parked world's saved files as a pinned manual backup, recording its
    // settings and modpack folders from the parked copy.
    static String keepAsBackup(Path root, String world, String name, String platform,
                               String mc) throws IOException {
        Path parked = WorldSwap.worldDir(root, world);
        Path saved = parked.resolve("files");
        Map<String, String> settings = WorldFiles.pick(WorldFiles.loadProperties(
                parked.resolve("settings.properties")));
        List<String> names = new ArrayList<>(WorldFiles.childDirs(saved));
        names.remove(".madsi-pack");
        List<String> pack = WorldFiles.childDirs(saved.resolve(".madsi-pack"));
        Files.createDirectories(backupsDir(root));
        String id = freshStem(root, "manual");
        // The record goes in before the folder is moved. If the move fails, dropPartials removes
        // the record at the next start, as no backup is beside it.
        writeJson(metaFile(root, id), new Meta(name, names, pack.isEmpty() ? null : pack,
                platform, mc, settings, world, true, null));
        Files.move(saved, backupsDir(root).resolve(id));
        MadsiCore.LOGGER.info("[Madsi] Kept the replaced world as .madsi/backups/{}", id);
        return id;
    }

    public String pin(String id, boolean pinned) {
        if (backup(id) == null) return "not_found";
        // Reset and restore backups can't be unpinned.
        if (!pinned && SAFETY.contains(NAME.matcher(id).replaceFirst("$2")))
            return "safety_pinned";
        Meta meta = read(metaFile(root, id), Meta.class);
        if (meta == null) {
            meta = new Meta(null, new ArrayList<>(backupWorlds(root, id)),
                    null, null, null, null, null, pinned, null);
        } else {
            meta = meta.pinned(pinned);
        }
        try {
            writeJson(metaFile(root, id), meta);
            described.remove(id);
            return null;
        } catch (IOException e) {
            return "io";
        }
    }

    // --- Deleting and pruning ---

    public String delete(String id) {
        if (backup(id) == null) return "not_found";
        Pending pending = readPending(root);
        // A backup that a pending restore will use can't be deleted.
        if (pending != null && id.equals(pending.backup())) return "pending";
        if (inUse.test(id)) return "in_use";
        try {
            deleteBackup(root, id);
            described.remove(id);
            return null;
        } catch (IOException e) {
            return "io";
        }
    }

    private static void deleteBackup(Path root, String id) throws IOException {
        WorldFiles.deleteTree(backupsDir(root).resolve(id));  // the zip or the folder
        // The backup goes first. If a later delete fails, dropPartials removes the leftover pack
        // zip or record at the next start.
        Files.deleteIfExists(packZip(root, id));              // the pack zip beside it
        Files.deleteIfExists(metaFile(root, id));
    }

    // Keeps the newest =keep= scheduled backups of each world and deletes the rest;
    // named and pinned ones are not counted, and =spare= ones are never deleted. With
    // =world= set, only that world's backups are pruned.
    static void prune(Path root, int keep, String world, Predicate<String> spare) {
        // Newest first for each world, as the stamps sort by text.
        Map<String, List<String>> byWorld = new LinkedHashMap<>();
        // With no backups folder, Files.list throws and nothing is pruned.
        try (Stream<Path> children = Files.list(backupsDir(root))) {
            children.map(p -> p.getFileName().toString()).sorted(Comparator.reverseOrder())
                    .forEach(id -> {
                        Matcher m = NAME.matcher(id);
                        if (!m.matches() || !"scheduled".equals(m.group(2))) return;
                        Meta meta = read(metaFile(root, id), Meta.class);
                        if (meta != null && (meta.name() != null
                                || Boolean.TRUE.equals(meta.pinned()))) return;
                        // Backups with no recorded world are grouped under "".
                        byWorld.computeIfAbsent(meta == null || meta.world() == null
                                ? "" : meta.world(), w -> new ArrayList<>()).add(id);
                    });
        } catch (IOException e) {
            return;
        }
        List<String> prune = new ArrayList<>();
        for (var entry : byWorld.entrySet()) {
            // With =world= null every group is pruned.
            if (world != null && !world.equals(entry.getKey())) continue;
            // With keep 3 and five backups newest first, indexes 3 and 4, the two oldest, are
            // pruned. With three or fewer, none are.
            prune.addAll(entry.getValue().subList(
                    Math.min(keep, entry.getValue().size()), entry.getValue().size()));
        }
        for (String id : prune) {
            // A spared backup beyond =keep= stays, leaving more than =keep= in its group.
            if (spare.test(id)) continue;
            try {
                deleteBackup(root, id);
                MadsiCore.LOGGER.info("[Madsi] Deleted old backup {} (keeping the last {})",
                        id, keep);
            } catch (IOException e) {
                MadsiCore.LOGGER.warn("[Madsi] Couldn't delete old backup {}: {}", id,
                        e.getMessage());
            }
        }
    }

    // --- Sending ---

    // Sends a backup's worlds to =target= on a background thread, without world config
    // files and without the modpack.
    public String send(String id, URI target, String upload, String cohort) {
        Path backup = backup(id);
        if (backup == null) return "not_found";
        // One send at a time.
        if (!sending.compareAndSet(false, true)) return "busy";
        Thread t = new Thread(() -> {
            // A zip backup is a regular file, and a folder backup a directory.
            boolean archive = !Files.isDirectory(backup, LinkOption.NOFOLLOW_LINKS);
            ChunkedPut out = null;
            try {
                // A zip with no world config files goes up exactly as it is, with its
                // size declared; anything else is zipped here and sent chunked.
                boolean direct = archive && !hasWorldConfig(backup);
                // -1 when the size isn't known in advance.
                out = new ChunkedPut(target, upload, cohort,
                        direct ? fileSize(backup) : -1);
                if (direct) {
                    Files.copy(backup, out);
                    out.close();
                } else if (archive) {
                    zipWithoutConfigs(backup, out);
                } else {
                    List<Path> dirs = new ArrayList<>();
                    for (String n : WorldFiles.childDirs(backup))
                        if (!n.equals(".madsi-pack")) dirs.add(backup.resolve(n));
                    // No dbCopy, so world config files are left out and an unreadable file fails
                    // the send. The pack folder is never sent.
                    zip(dirs, out, null, "", new ArrayList<>(), b -> {});
                }
            } catch (Exception e) {
                // A send that failed midway is cut off, so the target never takes it as whole.
                if (out != null) out.abort();
                MadsiCore.LOGGER.warn("[Madsi] Sending backup {} failed: {}", id, e.getMessage());
            } finally {
                sending.set(false);
            }
        }, "Madsi-BackupSend");
        t.setDaemon(true);
        t.start();
        return null;
    }

    // --- Pending world work ---

    public String queueReset(String seed, Map<String, String> settings, Integer keep,
                             boolean withPack) {
        if (badKeep(keep)) return "bad_request";
        // Surrounding spaces are trimmed before the check, and null becomes an empty seed.
        String clean = seed == null ? "" : seed.trim();
        if (!SEED.matcher(clean).matches()) return "bad_seed";
        // Only settings and values listed in REGEN are accepted.
        Map<String, String> ok = new LinkedHashMap<>();
        if (settings != null) for (var e : settings.entrySet()) {
            if (!REGEN.getOrDefault(e.getKey(), Set.of()).contains(e.getValue()))
                return "bad_setting";
            ok.put(e.getKey(), e.getValue());
        }
        // Added after the check. level-seed is not in REGEN, so only =seed= can set it.
        ok.put("level-seed", clean);
        return queue(new Pending("reset", worldNames(), clean, null,
                System.currentTimeMillis(), null, null, ok, null, keep, adapter.platformName(),
                adapter.mcVersion(), withPack ? Boolean.TRUE : null));
    }

    public String queueRestore(String backup, boolean withPack, Integer keep) {
        if (badKeep(keep)) return "bad_request";
        if (backup(backup) == null) return "not_found";
        // A backup with no world folders can't be restored.
        if (backupWorlds(root, backup).isEmpty()) return "empty";
        if (withPack && !hasPack(root, backup)) return "no_pack";
        if (withPack && Launcher.WINDOWS) return "pack_windows";
        // A backup recorded from another world, platform or version is refused.
        Meta meta = read(metaFile(root, backup), Meta.class);
        String active = WorldSwap.activeId(root);
        // Checked only when both the backup's record and the live setup name a world.
        if (meta != null && meta.world() != null && active != null
                && !meta.world().equals(active))
            return "other_world";
        // && binds tighter than ||. A differing platform or a differing version refuses the
        // restore, and a missing value passes.
        if (meta != null && (meta.platform() != null && !meta.platform().equals(adapter.platformName())
                || meta.mc() != null && !meta.mc().equals(adapter.mcVersion())))
            return "other_version";
        // The pack_pending check and the queue write are made under one lock, so no other holder
        // of PACK_SWAP can act between them.
        synchronized (PACK_SWAP) {
            if (withPack && packSwapPending.getAsBoolean()) return "pack_pending";
            return queue(new Pending("restore", worldNames(), null, backup,
                    System.currentTimeMillis(), null, null, null,
                    withPack ? WorldFiles.packDirs(adapter.platformName()) : null,
                    keep, adapter.platformName(), adapter.mcVersion(), null));
        }
    }

    // True if a world folder, or the top folder holding one, is a symbolic link.
    private boolean linkedWorld() {
        Path parent = WorldFiles.container(root);
        // level-name defaults to "world", and its nether and end folders are checked too.
        String leaf = WorldFiles.readSettings(root).getOrDefault("level-name", "world");
        for (String part : List.of(leaf, leaf + "_nether", leaf + "_the_end"))
            if (Files.isSymbolicLink(parent.resolve(part))) return true;
        for (Path dir : adapter.worldDirs()) {
            Path top = WorldFiles.topFolder(parent, dir);
            if (top != null && Files.isSymbolicLink(top)) return true;
        }
        return false;
    }

    private List<String> worldNames() {
        return names(liveWorlds());
    }

    // Writes the pending change, unless one is already pending or a world swap is
    // under way.
    private String queue(Pending pending) {
        if (pending.worlds().isEmpty()) return "no_world";
        if (linkedWorld()) return "world_link";
        // Only one change can be pending at a time, and a world swap with a journal also blocks
        // one.
        if (readPending(root) != null || WorldSwap.journal(root) != null) return "pending";
        try {
            writeJson(madsiDir(root).resolve(PENDING), pending);
            return null;
        } catch (IOException e) {
            return "io";
        }
    }

    public String cancel() {
        try {
            Files.deleteIfExists(madsiDir(root).resolve(PENDING));
            return null;
        } catch (IOException e) {
            return "io";
        }
    }

    // --- Startup ---

    // Deletes backup files left behind by work cut off before it finished.
    public static void dropPartials(Path gameDir) {
        Path dir = backupsDir(gameDir.toAbsolutePath().normalize());
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> children = Files.list(dir)) {
            children.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .filter(p -> orphaned(dir, p.getFileName().toString()))
                    .forEach(WorldStore::deleteQuietly);
        } catch (IOException ignored) {
        }
    }

    // A .part file, or a .pack.zip or .json with no backup zip or folder beside it.
    private static boolean orphaned(Path dir, String name) {
        // A .part file is always left over, as finished files are renamed away from it.
        if (name.endsWith(".part")) return true;
        // ".pack.zip" is checked first. "X.pack.zip" gives stem X and is matched against "X.zip";
        // "X.json" is matched against "X.zip" or the folder "X".
        String stem = name.endsWith(".pack.zip")
                ? name.substring(0, name.length() - ".pack.zip".length())
                : name.endsWith(".json")
                ? name.substring(0, name.length() - ".json".length())
                : null;
        return stem != null
                && !Files.exists(dir.resolve(stem + ".zip"), LinkOption.NOFOLLOW_LINKS)
                && !Files.isDirectory(dir.resolve(stem), LinkOption.NOFOLLOW_LINKS);
    }

    // Carries out a pending reset or restore. With =pack= set, one that swaps the
    // modpack is left for later unless its move has already begun. Returns true when
    // =pack= is set and the change swapped the modpack, was a reset, or changed the
    // level name.
    public static boolean applyPending(Path gameDir, boolean pack) {
        Path root = gameDir.toAbsolutePath().normalize();
        Pending pending = readPending(root);
        // When =pack= is set, only a change that swaps the modpack is held back. Once movingTo is
        // written the live world may already be partly moved, so such a change is carried through
        // now.
        if (pending == null || pack && pending.pack() != null && pending.movingTo() == null) return false;
        Path pendingFile = madsiDir(root).resolve(PENDING);
        // A change queued with a modpack is dropped if that modpack hasn't gone in since.
        if (Boolean.TRUE.equals(pending.forPack()) && pending.movingTo() == null
                && !PackInstaller.appliedSince(root, pending.requestedAt())) {
            String error = "the modpack it was queued with didn't go in, so the world was kept";
            MadsiCore.LOGGER.warn("[Madsi] World reset skipped: {}.", error);
            writeResult(root, new Result(pending.action(), false, error, null,
                    System.currentTimeMillis()));
            deleteQuietly(pendingFile);
            return false;
        }
        String movedTo = pending.movedTo();
        boolean renamed = false;
        try {
            if (movedTo == null) {
                // The target is written before anything moves, so a cut-off start
                // reuses it.
                String target = pending.movingTo();
                if (target == null) {
                    target = freshStem(root,
                            "reset".equals(pending.action()) ? "reset" : "restore");
                    writeJson(pendingFile, pending = pending.moving(target));
                }
                // Read before the move, so the set-aside backup records the settings the old world
                // ran with. A reset changes them right after.
                Map<String, String> carrying = WorldFiles.readSettings(root);
                // moveOut skips names already in the target, so running it again after a cut-off
                // start moves only what is still live.
                moveOut(root, pending, backupsDir(root).resolve(target));
                // The record goes in before movedTo. If a start is cut off between the two, the
                // next one reruns moveOut, which finds nothing left to move, and writes the record
                // again.
                writeJson(metaFile(root, target),
                        new Meta(null, new ArrayList<>(backupWorlds(root, target)),
                        pending.pack(), pending.platform(), pending.mc(), carrying,
                        WorldSwap.activeId(root), true, null));
                // With movedTo written, a cut-off start skips the move and goes straight to the
                // reset or restore.
                writeJson(pendingFile, pending = pending.moved(target));
                movedTo = target;
            }
            if ("reset".equals(pending.action())) {
                // A record without settings sets only level-seed, from the seed or empty.
                WorldFiles.setProperties(root.resolve("server.properties"),
                        pending.settings() != null ? pending.settings()
                        : Map.of("level-seed", pending.seed() == null ? "" : pending.seed()));
            } else {
                // Must run before keepSkipped, which copies into the world folders restoreInto has
                // just replaced.
                restoreInto(root, pending.backup(), pending.pack() != null);
                keepSkipped(root, pending.backup(), backupsDir(root).resolve(movedTo),
                        pending.pack() != null);
                if (pending.pack() != null) ModLifecycle.unqueue(root, null);
                Meta meta = read(metaFile(root, pending.backup()), Meta.class);
                String level = restoredLevel(root, pending.backup(), meta);
                if (pending.pack() != null && meta != null && meta.settings() != null)
                    // A restore with its modpack brings back the backup's settings too.
                    WorldFiles.setProperties(root.resolve("server.properties"),
                            meta.settings());
                else if (!level.equals(WorldFiles.readSettings(root)
                        .getOrDefault("level-name", "world"))) {
                    // Otherwise only level-name changes, to point at the restored world.
                    WorldFiles.setProperties(root.resolve("server.properties"),
                            Map.of("level-name", level));
                    renamed = true;
                }
            }
            String keepName = pending.backup();
            if (pending.keep() != null)
                prune(root, pending.keep(), null, id -> id.equals(keepName));
            writeResult(root, new Result(pending.action(), true, null, movedTo,
                    System.currentTimeMillis()));
            MadsiCore.LOGGER.info("[Madsi] World {} done; the old world is in .madsi/backups/{}",
                    pending.action(), movedTo);
        } catch (Exception e) {
            MadsiCore.LOGGER.error("[Madsi] World {} failed: {}", pending.action(), e.getMessage());
            // The move out was cut off before movedTo was written, so some worlds may still be
            // live. Those stay, and the ones already moved come back around them; if any could not
            // go back, the backup is kept, pinned.
            if (movedTo == null && pending.movingTo() != null)
                putBack(root, pending, pending.movingTo(), false);
            else if (movedTo != null)
                putBack(root, pending, movedTo, "restore".equals(pending.action()));
            writeResult(root, new Result(pending.action(), false, e.getMessage(), movedTo,
                    System.currentTimeMillis()));
        }
        deleteQuietly(pendingFile);
        // Always false when =pack= is false, even after a change was made.
        return pack && (pending.pack() != null
                || "reset".equals(pending.action()) || renamed);
    }

    // Moves the live worlds (and those of the backup being restored), and the modpack
    // folders if any, into =target=. Only plain folders directly in the world container
    // that aren't already in =target= are moved.
    private static void moveOut(Path root, Pending pending, Path target) throws IOException {
        Files.createDirectories(target);
        Path parent = WorldFiles.container(root);
        Set<String> names = new LinkedHashSet<>(pending.worlds());
        // The restored backup's world names are moved aside too, so a live folder the restore will
        // replace ends up in the set-aside backup instead of being deleted.
        if (pending.backup() != null) names.addAll(backupWorlds(root, pending.backup()));
        for (String n : names) {
            Path live = parent.resolve(n).normalize();
            // Names that resolve outside the container, links and plain files are not moved. A
            // name already in =target= is left live, so a rerun after a cut-off start doesn't
            // clash.
            if (parent.equals(live.getParent()) && Files.isDirectory(live, LinkOption.NOFOLLOW_LINKS)
                    && !Files.exists(target.resolve(n), LinkOption.NOFOLLOW_LINKS))
                Files.move(live, target.resolve(n));
        }
        if (pending.pack() != null)
            WorldFiles.movePack(pending.pack(), root, target.resolve(".madsi-pack"), false, false);
    }

    // The level-name for a restored backup: its recorded one if it has that world, else
    // the live one if it has that world, else its first world that isn't a nether or
    // end folder.
    private static String restoredLevel(Path root, String backup, Meta meta) {
        Collection<String> names = backupWorlds(root, backup);
        String recorded = meta == null || meta.settings() == null
                ? null : meta.settings().get("level-name");
        if (recorded != null && names.contains(recorded)) return recorded;
        String live = WorldFiles.readSettings(root).getOrDefault("level-name", "world");
        if (names.contains(live)) return live;
        // With worlds world_nether, world_the_end and survival, and neither level-name among them,
        // this gives survival.
        return names.stream().filter(n -> !n.endsWith("_nether") && !n.endsWith("_the_end"))
                .findFirst().orElse(live);
    }

    // Unpacks a backup into a scratch folder, then moves its worlds (and, with
    // =withPack=, its modpack folders) into place, replacing what is there.
    private static void restoreInto(Path root, String backup, boolean withPack) throws IOException {
        Path source = backupsDir(root).resolve(backup);
        Path tmp = madsiDir(root).resolve(RESTORE_TMP);
        // A scratch folder left by a cut-off start is cleared first.
        if (Files.exists(tmp, LinkOption.NOFOLLOW_LINKS)) WorldFiles.deleteTree(tmp);
        Files.createDirectories(tmp);
        try {
            if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
                for (String n : WorldFiles.childDirs(source)) {
                    if (!withPack && n.equals(".madsi-pack")) continue;
                    WorldFiles.copyTree(source.resolve(n), tmp.resolve(n));
                }
            } else {
                WorldFiles.unzip(source, tmp);
                // A zip backup's pack zip is unpacked into .madsi-pack, matching a folder backup's
                // layout.
                if (withPack) WorldFiles.unzip(packZip(root, backup), tmp.resolve(".madsi-pack"));
            }
            Path parent = Files.createDirectories(WorldFiles.container(root));
            for (String n : WorldFiles.childDirs(tmp)) {
                if (n.equals(".madsi-pack")) continue;
                Path live = parent.resolve(n);
                // Whatever is still at the live path, such as a world not in the pending list, is
                // deleted here.
                if (Files.exists(live, LinkOption.NOFOLLOW_LINKS)) WorldFiles.deleteTree(live);
                Files.move(tmp.resolve(n), live);
            }
            Path packDir = tmp.resolve(".madsi-pack");
            if (withPack) WorldFiles.movePack(WorldFiles.childDirs(packDir), packDir, root, true, false);
        } finally {
            try {
                // The scratch folder is removed even when the restore fails.
                WorldFiles.deleteTree(tmp);
            } catch (IOException ignored) {
            }
        }
    }

    // Files the restored backup left out because they were in use are copied back from
    // the world set aside in =aside=, where nothing is in their place.
    private static void keepSkipped(Path root, String backup, Path aside, boolean withPack)
            throws IOException {
        Meta meta = read(metaFile(root, backup), Meta.class);
        if (meta == null || meta.skipped() == null) return;
        Path parent = WorldFiles.container(root);
        for (String rel : meta.skipped()) {
            boolean inPack = rel.startsWith(".madsi-pack/");
            if (inPack && !withPack) continue;
            Path base = inPack ? root : parent;
            // ".madsi-pack/" is 12 characters, so ".madsi-pack/config/a.toml" maps to
            // "config/a.toml" under the game folder. Other paths are under the world container.
            Path live = base.resolve(inPack ? rel.substring(".madsi-pack".length() + 1) : rel)
                    .normalize();
            Path old = aside.resolve(rel).normalize();
            // Recorded paths that normalize outside their folders are skipped.
            if (!live.startsWith(base) || !old.startsWith(aside)) continue;
            for (String ext : WorldFiles.DB_GROUP) {
                Path from = old.resolveSibling(old.getFileName() + ext);
                Path to = live.resolveSibling(live.getFileName() + ext);
                // A file already live is never overwritten. Each database's sibling files, by
                // DB_GROUP extension, are copied with it.
                if (Files.isRegularFile(from, LinkOption.NOFOLLOW_LINKS)
                        && !Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(to.getParent());
                    Files.copy(from, to);
                }
            }
        }
    }

    // Moves a set-aside world back after a failed change. With =replace=, whatever is
    // in its place is removed first; otherwise a world already there stays, and the
    // backup is kept, pinned.
    private static void putBack(Path root, Pending pending, String id, boolean replace) {
        Path aside = backupsDir(root).resolve(id);
        boolean left = false;
        try {
            Path parent = WorldFiles.container(root);
            for (String n : WorldFiles.childDirs(aside)) {
                if (n.equals(".madsi-pack")) continue;
                Path live = parent.resolve(n);
                if (Files.exists(live, LinkOption.NOFOLLOW_LINKS)) {
                    // Without =replace=, the live world stays and the set-aside copy is kept.
                    if (!replace) {
                        left = true;
                        continue;
                    }
                    WorldFiles.deleteTree(live);
                }
                Files.move(aside.resolve(n), live);
            }
            if (pending.pack() != null) {
                // With =replace=, the live modpack folders are cleared first so the old ones go
                // back.
                if (replace) WorldFiles.clearPack(root, pending.pack());
                WorldFiles.movePack(pending.pack(), aside.resolve(".madsi-pack"), root, replace, false);
            }
            // The set-aside backup and its record are deleted only when every world went back.
            if (!left) {
                WorldFiles.deleteTree(aside);
                Files.deleteIfExists(metaFile(root, id));
                return;
            }
        } catch (IOException e) {
            MadsiCore.LOGGER.error("[Madsi] Couldn't put the old world back from {}: {}", aside,
                    e.getMessage());
        }
        try {
            // Reached when a world stayed aside or putting back failed. The backup is kept and its
            // record pinned.
            Meta meta = read(metaFile(root, id), Meta.class);
            writeJson(metaFile(root, id), meta != null ? meta.pinned(true)
                    : new Meta(null, new ArrayList<>(backupWorlds(root, id)), null, null, null,
                    null, null, true, null));
            MadsiCore.LOGGER.error("[Madsi] The old world is kept, pinned, in .madsi/backups/{}", id);
        } catch (IOException e) {
            MadsiCore.LOGGER.error("[Madsi] Couldn't pin .madsi/backups/{}: {}", id, e.getMessage());
        }
    }

    static boolean hasPending(Path root) {
        return readPending(root) != null;
    }

    public static boolean swapsPack(Path root) {
        Pending pending = readPending(root);
        return pending != null && pending.pack() != null;
    }

    // Null if the backup can be used for a new world on this platform and version, or
    // an error code.
    static String checkForNewWorld(Path root, String backup, String platform, String mc) {
        if (backup == null || !NAME.matcher(backup).matches()
                || !Files.exists(backupsDir(root).resolve(backup), LinkOption.NOFOLLOW_LINKS))
            return "not_found";
        if (backupWorlds(root, backup).isEmpty()) return "empty";
        Meta meta = read(metaFile(root, backup), Meta.class);
        if (meta != null && (meta.platform() != null && !meta.platform().equals(platform)
                || meta.mc() != null && !meta.mc().equals(mc)))
            return "other_version";
        return null;
    }

    // A backup's recorded settings, with level-name filled in from its first world
    // when missing.
    static Map<String, String> backupSettings(Path root, String backup) {
        Meta meta = read(metaFile(root, backup), Meta.class);
        Map<String, String> all = new LinkedHashMap<>(
                meta == null || meta.settings() == null ? Map.<String, String>of() : meta.settings());
        if (!all.containsKey("level-name"))
            backupWorlds(root, backup).stream().findFirst()
                    .ifPresent(n -> all.put("level-name", n));
        return all;
    }

    // A backup's size on disk, with its pack zip.
    static long backupBytes(Path root, String backup) {
        Path file = backupsDir(root).resolve(backup);
        // Counted the same way as describe's bytes.
        return backup.endsWith(".zip") ? fileSize(file) + fileSize(packZip(root, backup))
                : WorldFiles.treeSize(file);
    }

    // --- Backup extraction ---

    // Copies or unzips a backup's worlds into =tmp= and returns their names.
    static List<String> extractWorlds(Path root, String backup, Path tmp) throws IOException {
        Path source = backupsDir(root).resolve(backup);
        if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            for (String n : WorldFiles.childDirs(source))
                if (!n.equals(".madsi-pack"))
                    WorldFiles.copyTree(source.resolve(n), tmp.resolve(n));
        } else WorldFiles.unzip(source, tmp);
        List<String> names = new ArrayList<>(WorldFiles.childDirs(tmp));
        names.remove(".madsi-pack");
        return names;
    }

    // Copies or unzips a backup's modpack folders into =tmp=, if it has them.
    static void extractPack(Path root, String backup, Path tmp) throws IOException {
        Path source = backupsDir(root).resolve(backup);
        if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isDirectory(source.resolve(".madsi-pack"), LinkOption.NOFOLLOW_LINKS))
                WorldFiles.copyTree(source.resolve(".madsi-pack"), tmp);
        } else if (Files.isRegularFile(packZip(root, backup), LinkOption.NOFOLLOW_LINKS))
            WorldFiles.unzip(packZip(root, backup), tmp);
    }

    // --- Internal work ---

    private static Pending readPending(Path gameDir) {
        Pending pending = read(madsiDir(gameDir).resolve(PENDING), Pending.class);
        // A record without an action or a world list counts as nothing pending.
        return pending == null || pending.action() == null || pending.worlds() == null ? null : pending;
    }

    private static <T> T read(Path file, Class<T> type) {
        // A missing file and unparseable JSON both read as null, so callers treat a damaged record
        // as absent.
        if (!Files.exists(file)) return null;
        try {
            return GSON.fromJson(Files.readString(file), type);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void writeResult(Path root, Result result) {
        try {
            writeJson(madsiDir(root).resolve(RESULT), result);
        } catch (IOException e) {
            MadsiCore.LOGGER.warn("[Madsi] Couldn't record the world result: {}", e.getMessage());
        }
    }

    // Writes =value= as JSON through FileReplace.
    private static void writeJson(Path file, Object value) throws IOException {
        FileReplace.write(file, GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }
}
