package link.madsi.core.update;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import link.madsi.core.MadsiCore;
import link.madsi.core.config.ConfigRoot;
import link.madsi.core.config.ConfigText;
import link.madsi.core.config.DenySet;
import link.madsi.core.platform.InstalledExtension;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.util.FileReplace;
import link.madsi.core.util.JarHasher;
import link.madsi.core.world.WorldFiles;
import link.madsi.core.world.WorldPacks;
import link.madsi.core.world.WorldStore;
import link.madsi.core.world.WorldSwap;

/**
 * Disables, re-enables and deletes mod jars, keeps removed jars per world, and queues the files a
 * deleted loaded mod leaves behind until they can be deleted.
 */
public final class ModLifecycle {

  private final MadsiCore core;
  private final PlatformAdapter adapter;
  private final Path serverRoot;
  private final DenySet deny;
  /** Per-process salt so an id can't be recomputed from a path alone. */
  private final String salt = UUID.randomUUID().toString();
  private final Map<String, Path> disabledById = new HashMap<>();

  /** Suffix of a disabled jar. */
  private static final String DISABLED = ".disabled";
  private static final String JAR = ".jar";

  public ModLifecycle(MadsiCore core) {
    this.core = core;
    this.adapter = core.getAdapter();
    this.serverRoot = adapter.gameDir().toAbsolutePath().normalize();
    this.deny = new DenySet(serverRoot);
  }

  private String idOf(Path p) {
    // The salt changes with every process, so ids handed out before a restart no longer resolve.
    // Within one process, the same path always maps to the same id.
    return ConfigText.sha256((salt + p).getBytes(StandardCharsets.UTF_8)).substring(0, 24);
  }

  /** The server's kept-removals dir:
   *  {@code .madsi/removed-mods/<yyyyMMdd-HHmmss>-<reason>/}, each bundle holding a
   *  {@code world} file with the world id it was removed from (empty = unscoped). */
  private Path keptDir() {
    return keptDir(serverRoot);
  }

  /** The kept-removals dir of {@code root}. */
  public static Path keptDir(Path root) {
    return root.resolve(".madsi").resolve("removed-mods");
  }

  /** Start a removal bundle: a timestamped dir marked with {@code world} (null = the active world). */
  public static Path newKept(Path root, String reason, String world) throws IOException {
    String name = LocalDateTime.now(ZoneOffset.UTC).format(STAMP) + "-" + reason;
    Path dir = keptDir(root).resolve(name);
    // Two removals with the same reason in the same second would share a name, so "-2", "-3" and
    // so on are appended until the name is free.
    for (int n = 2; Files.exists(dir, NOFOLLOW_LINKS); n++) dir = dir.resolveSibling(name + "-" + n);
    Files.createDirectories(dir);
    String note = world != null ? world : WorldSwap.activeId(root);
    // With no world given and none active, the marker is written empty. An empty mark means the
    // bundle was removed while no world was active.
    Files.writeString(dir.resolve(KEPT_WORLD), note == null ? "" : note);
    return dir;
  }

  /** Seal a bundle once its contents are in: an empty one is tidied away and the older kept ones
   *  are pruned. */
  public static void sealKept(Path root, Path dir) {
    tidy(dir);
    pruneKept(root);
  }

  /** Keep the newest {@link #KEEP_REMOVED} removals holding jars; delete only the overflow's {@code .jar}s. */
  public static void pruneKept(Path root) {
    List<Path> sealed = new ArrayList<>();
    for (Path d : list(keptDir(root), p -> KEPT_NAME.matcher(p.getFileName().toString()).find(), true))
      if (!jarsIn(d).isEmpty()) sealed.add(d);               // only bundles that still hold jars count
    // Names start with the UTC stamp yyyyMMdd-HHmmss, so reversed name order puts the newest
    // bundle first. A "-2" sibling from the same second sorts next to its base name.
    sealed.sort(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed());
    // With five bundles holding jars, entries 3 and 4 (the oldest two) are pruned. With
    // KEEP_REMOVED or fewer, the range is empty and nothing happens.
    for (Path old : sealed.subList(Math.min(KEEP_REMOVED, sealed.size()), sealed.size())) {
      for (Path jar : jarsIn(old)) {
        try { Files.delete(jar); } catch (IOException e) {
          MadsiCore.LOGGER.warn("[Madsi] Couldn't delete {}: {}", jar, e.getMessage()); }
      }
      if (Files.isDirectory(old, NOFOLLOW_LINKS)) tidy(old); // drop it once nothing but the marker is left
      MadsiCore.LOGGER.info("[Madsi] Deleted the jars kept in .madsi/removed-mods/{} (keeping the newest {}).",
          old.getFileName(), KEEP_REMOVED);
    }
  }

  /** The jars a bundle holds: the entry itself when it is a jar file, else the jars in its {@code mods/}. */
  private static List<Path> jarsIn(Path entry) {
    if (Files.isRegularFile(entry, NOFOLLOW_LINKS))                // a legacy single-file entry
      return entry.getFileName().toString().endsWith(JAR) ? List.of(entry) : List.of();
    return list(entry.resolve("mods"), p -> p.getFileName().toString().endsWith(JAR), false);
  }

  /** Remove a bundle dir once it holds no regular file besides its {@code world} marker. */
  private static void tidy(Path dir) {
    try (Stream<Path> walk = Files.walk(dir)) {
      if (walk.anyMatch(p -> Files.isRegularFile(p, NOFOLLOW_LINKS)
          && !p.equals(dir.resolve(KEPT_WORLD)))) return;
      WorldFiles.deleteTree(dir);
    } catch (IOException | java.io.UncheckedIOException ignored) {}
  }

  /** The world id a kept dir is marked with (trimmed), or null when unreadable. */
  private static String noteOf(Path dir) {
    try { return Files.readString(dir.resolve(KEPT_WORLD)).trim(); }
    catch (IOException e) { return null; }
  }

  /** The kept bundle dir a jar in its {@code mods/} folder belongs to, or null when it isn't one. */
  private static Path entryOf(Path root, Path jar) {
    Path parent = jar.getParent(), grand = parent.getParent();
    // Only the layout <keptDir>/<bundle>/mods/<jar> counts as a bundle. A legacy jar lying
    // directly in keptDir has the parent "removed-mods", so it yields null.
    if (parent.getFileName().toString().equals("mods")
        && keptDir(root).equals(grand.getParent())) return grand;
    return null;
  }

  /** The kept jars listed for world {@code worldId}: its own removals plus unmarked ones. */
  static List<Path> keptJars(Path root, String worldId) {
    List<Path> out = new ArrayList<>();
    for (Path d : list(keptDir(root), p -> KEPT_NAME.matcher(p.getFileName().toString()).find(), true)) {
      String note = Files.isDirectory(d, NOFOLLOW_LINKS) ? noteOf(d) : null;
      // A null note (missing or unreadable marker, or a legacy single-file entry) is listed for
      // every world. Whether it may go back is decided separately by restorable.
      if (note != null && !note.equals(worldId == null ? "" : worldId)) continue; // removed from ANOTHER world
      out.addAll(jarsIn(d));
    }
    return out;
  }

  /** May a kept jar be restored into world {@code worldId}? Only into the world its bundle is marked
   *  with; a jar without a readable mark only while no world is active. */
  static boolean restorable(Path root, Path jar, String worldId) {
    Path entry = entryOf(root, jar);
    String note = entry == null ? null : noteOf(entry);
    // A readable mark must equal the active world id; an empty mark matches only when no world is
    // active. A missing or unreadable mark, or a jar outside any bundle, is restorable only while
    // no world is active.
    return note != null ? note.equals(worldId == null ? "" : worldId) : worldId == null;
  }

  /** Drop the world marks of the bundles marked with {@code world}. */
  public static void forgetWorld(Path root, String world) throws IOException {
    for (Path d : list(keptDir(root), p -> Files.isDirectory(p, NOFOLLOW_LINKS), true))
      if (world.equals(noteOf(d))) Files.delete(d.resolve(KEPT_WORLD));
  }

  /** Mark the bundles with an empty world mark as removed from {@code world}. */
  public static void adoptKept(Path root, String world) throws IOException {
    for (Path d : list(keptDir(root), p -> Files.isDirectory(p, NOFOLLOW_LINKS), true))
      if ("".equals(noteOf(d)))
        FileReplace.write(d.resolve(KEPT_WORLD), world.getBytes(StandardCharsets.UTF_8));
  }

  /** Tidy the bundle a restored jar came from. */
  private static void tidyKept(Path root, Path jar) {
    Path entry = entryOf(root, jar);
    if (entry != null) tidy(entry);
  }

  /** The disabled jars: the {@code .jar.disabled} files in the mods folder and the kept removals
   *  listed for the active world. */
  public synchronized JsonArray disabled() {
    disabledById.clear();
    JsonArray out = new JsonArray();
    Path modsDir = adapter.modsDir();
    List<Path> jars = new ArrayList<>();
    if (modsDir != null) jars.addAll(list(modsDir, p -> p.getFileName().toString().endsWith(JAR + DISABLED), false));
    jars.addAll(keptJars(serverRoot, WorldSwap.activeId(serverRoot)));
    for (Path jar : jars) {
      String id = idOf(jar);
      disabledById.put(id, jar);
      String[] m = metadata(jar);
      JsonObject o = new JsonObject();
      o.addProperty("id", id);
      o.addProperty("fileName", jar.getFileName().toString());
      o.addProperty("name", m[1] != null ? m[1] : enabledName(jar).replaceFirst("\\.jar$", ""));
      if (m[0] != null) o.addProperty("modId", m[0]);
      if (m[2] != null) o.addProperty("version", m[2]);
      boolean fromKept = jar.startsWith(keptDir());
      o.addProperty("location", fromKept ? "kept" : "mods");
      if (fromKept) {
        o.addProperty("restorable",
            restorable(serverRoot, jar, WorldSwap.activeId(serverRoot)));
        // The folder name carries the removal STAMP + reason; prefix-matched so a legacy entry or
        // an unexpected name just leaves the fields off (unknown stays unknown).
        boolean nested = !jar.getParent().equals(keptDir());
        // A legacy entry is the jar itself, with the stamp prefixed to its file name. A nested
        // jar's bundle is two levels up, above mods/.
        Path dir = nested ? jar.getParent().getParent() : jar;
        java.util.regex.Matcher km = KEPT_NAME.matcher(dir.getFileName().toString());
        if (km.find()) {
          // The stamp is read as UTC, matching how newKept writes it.
          o.addProperty("removedAt", LocalDateTime.parse(km.group(1), STAMP)
              .toInstant(ZoneOffset.UTC).toEpochMilli());
          // In a legacy name, group 2 would pick up letters of the jar name, so the reason is
          // reported as "remove".
          o.addProperty("reason", nested ? km.group(2) : "remove");
        }
      }
      try { o.addProperty("sizeBytes", Files.size(jar)); } catch (IOException ignored) {}
      out.add(o);
    }
    return out;
  }

  private static List<Path> list(Path dir, java.util.function.Predicate<Path> keep, boolean dirsToo) {
    if (!Files.isDirectory(dir, NOFOLLOW_LINKS)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      // Symlinks are neither regular files nor directories under NOFOLLOW_LINKS, so they are
      // dropped. At most the first 500 entries in name order are returned, and a missing folder or
      // a listing error gives an empty list.
      return s.filter(p -> Files.isRegularFile(p, NOFOLLOW_LINKS)
              || dirsToo && Files.isDirectory(p, NOFOLLOW_LINKS))
          .filter(keep).sorted().limit(500).toList();
    } catch (IOException e) { return List.of(); }
  }

  private static String enabledName(Path parked) {
    String n = parked.getFileName().toString();
    if (n.endsWith(DISABLED)) return n.substring(0, n.length() - DISABLED.length());
    // For example, "<8 digits>-<6 digits>-foo.jar" becomes "foo.jar". A name without the prefix is
    // returned unchanged.
    return n.replaceFirst("^\\d{8}-\\d{6}-", ""); // legacy kept-removal entry
  }

  /* --- enable --- */

  /** Move a disabled jar back to {@code mods/}. Refuses a kept jar not restorable into the active
   *  world, a name already taken in {@code mods/}, and an enabled jar of the same mod id. */
  public synchronized String enable(String id) {
    if (!core.isModInstallAllowed()) return "Changing mods is switched off on this server.";
    // Rebuilds the id map from the current files, so an id for a jar that has since moved resolves
    // to null.
    disabled();
    Path jar = disabledById.get(id), modsDir = adapter.modsDir();
    if (jar == null || modsDir == null) return "That jar is no longer there. Reload the list.";
    if (jar.startsWith(keptDir()))
      if (!restorable(serverRoot, jar, WorldSwap.activeId(serverRoot)))
        return "Madsi can't tell which world that jar came from, so it can't go back into this "
            + "one. Delete it, or add the mod again.";
    Path dest = modsDir.resolve(enabledName(jar));
    if (Files.exists(dest)) return dest.getFileName() + " is already in the mods folder.";
    Path twinJar = twin(modsDir, metadata(jar)[0]);
    if (twinJar != null) return twinJar.getFileName() + SAME_MOD;
    try {
      // The queued-swap check and the move happen under the same lock. A non-null answer from
      // queuedSwap is returned as the refusal, and the jar stays where it was.
      synchronized (WorldStore.PACK_SWAP) {
        String queued = ModInstaller.queuedSwap(serverRoot);
        if (queued != null) return queued;
        FileReplace.move(jar, dest);
      }
    } catch (Exception e) {
      return "Couldn't move the jar back: " + e.getMessage();
    }
    // entryOf works on the path text alone, so the old path still finds its bundle after the move.
    tidyKept(serverRoot, jar); // an emptied bundle tidies away
    // The jar has moved, so metadata is read at its new place.
    String modId = metadata(dest)[0];
    if (modId != null) core.clearPendingRemoval(modId); // re-enabling cancels any pending-removal mark
    adapter.notifyOps("[Madsi] " + dest.getFileName() + " enabled. It loads on the next restart.", false);
    return null;
  }

  /* --- delete: shared state --- */

  /** Per plan key, the file ids {@link #plan} offered and the paths they stand for; {@link #delete}
   *  resolves the ids sent back through this, so no client-supplied path reaches a delete. */
  private final Map<String, Map<String, Path>> plans = new HashMap<>();

  public static final String SAME_MOD =
      " is the same mod and is already in. Disable or delete it first.";
  /** Keep this many removal folders holding jars per server (the jars of older ones are deleted). */
  static final int KEEP_REMOVED = 3;

  /** A kept folder's name: {@code yyyyMMdd-HHmmss-reason}. */
  private static final java.util.regex.Pattern KEPT_NAME =
      java.util.regex.Pattern.compile("^(\\d{8}-\\d{6})-([a-z]*)");
  /** The kept folder's world marker: the world id the mod was removed from (empty = unscoped). */
  private static final String KEPT_WORLD = "world";
  private static final java.time.format.DateTimeFormatter STAMP =
      java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
  private static final int MAX_PLAN = 100;
  private static final int MIN_KEY = 4; // shortest name key used for matching

  /** Why a mod-lifecycle change couldn't happen: an error, or (force off) the dependents. */
  public record Result(boolean ok, String error, List<String> neededBy) {
    static Result fail(String error) { return new Result(false, error, List.of()); }
  }

  /** A loaded jar OR a disabled one, resolved server-side to the parts every gate needs. */
  private record Target(InstalledExtension loaded, Path jar, String modId, String name) {}

  /** The loaded mod whose jar has this sha512, or null. */
  private Target loadedTarget(String sha) {
    if (sha == null) return null;
    for (InstalledExtension e : adapter.listExtensions())
      if (sha.equalsIgnoreCase(e.sha512()) && e.jarPath() != null)
        return new Target(e, e.jarPath(), e.id(), e.name());
    return null;
  }

  private Target disabledTarget(String id) {
    if (id == null) return null;
    // The map is rebuilt only on a miss, so ids listed just before by the panel still resolve.
    if (!disabledById.containsKey(id)) disabled(); // resolve ids the panel listed just before
    Path jar = disabledById.get(id);
    if (jar == null || !Files.isRegularFile(jar)) return null;
    String[] m = metadata(jar);
    return new Target(null, jar, m[0] != null ? m[0] : enabledName(jar).replaceFirst("\\.jar$", ""),
        m[1] != null ? m[1] : enabledName(jar));
  }

  /** Reasons a change is refused: Madsi itself (by mod id or its own jar), a loaded jar outside the
   *  mods folder and, unless forced, a loaded mod that others depend on (returned as needed_by). */
  private Result refuse(Target t, boolean force) {
    Path self = adapter.installedJarPath();
    // && binds tighter than ||, so the jar comparison applies only when installedJarPath is
    // non-null.
    if ("madsi".equalsIgnoreCase(t.modId()) || self != null && self.equals(t.jar()))
      return Result.fail("Madsi can't remove itself.");
    if (t.loaded() != null && !inModsDir(t.jar(), adapter.modsDir()))
      return Result.fail(t.name() + " is part of the server itself, not the mods folder, so it "
          + "can't be changed here.");
    if (t.loaded() != null && !force) {
      List<String> needed = adapter.dependentsOf(t.loaded());
      // A refusal with the error "needed_by" carries the dependent mods' names, so the caller can
      // offer force.
      if (!needed.isEmpty()) return new Result(false, "needed_by", needed);
    }
    return null;
  }

  /** Is {@code jar} inside the mods folder? Lexical first, then by real paths (symlinked mods). */
  static boolean inModsDir(Path jar, Path modsDir) {
    if (modsDir == null) return false;
    if (jar.toAbsolutePath().normalize().startsWith(modsDir.toAbsolutePath().normalize()))
      return true;
    Path real = real(jar), realDir = real(modsDir);
    return real != null && realDir != null && real.startsWith(realDir);
  }

  /** The bytes we hashed are still the bytes on disk. */
  private static boolean sameJar(Target t, String sha) {
    String[] m = JarHasher.hash(t.jar());
    // An unreadable jar hashes to null and counts as changed.
    return m != null && m[1].equalsIgnoreCase(sha);
  }

  private static Result locked(Exception e) {
    return Result.fail("Couldn't change the jar (" + e.getMessage()
        + "). On Windows a running server locks it: stop the server and try again.");
  }

  /** {@code path}, or the first free {@code <name>-<n>.jar…} variant next to it. */
  private static Path free(Path path) {
    String name = path.getFileName().toString();
    // For "foo.jar.disabled", base is "foo" and ext is ".jar.disabled", giving
    // "foo-2.jar.disabled". A name without ".jar" gets "-2" on its end.
    int at = name.lastIndexOf(JAR);
    String base = at < 0 ? name : name.substring(0, at);
    String ext = at < 0 ? "" : name.substring(at);
    Path candidate = path;
    for (int n = 2; Files.exists(candidate); n++) candidate = path.resolveSibling(base + "-" + n + ext);
    return candidate;
  }

  /* --- disable --- */

  /** Rename the loaded jar to {@code <file>.jar.disabled} (or a free variant) in place and mark the
   *  mod as pending removal; it unloads on the next restart. */
  public synchronized Result disable(String sha, boolean force) {
    if (!core.isModInstallAllowed()) return Result.fail("Changing mods is switched off on this server.");
    Target t = loadedTarget(sha);
    if (t == null) return Result.fail("That mod is no longer installed on this server.");
    Result refused = refuse(t, force);
    if (refused != null) return refused;
    try {
      if (!sameJar(t, sha)) // swapped on disk since it was listed: don't disable what we haven't seen
        return Result.fail("The jar changed on disk since it was listed; rescan and try again.");
      Path dest = free(t.jar().resolveSibling(t.jar().getFileName() + DISABLED));
      synchronized (WorldStore.PACK_SWAP) {
        String queued = ModInstaller.queuedSwap(serverRoot);
        if (queued != null) return Result.fail(queued);
        FileReplace.move(t.jar(), dest);
      }
    } catch (Exception e) { return locked(e); }
    // Mark only after the move succeeded.
    core.notePendingRemoval(t.modId(), "disabled");
    adapter.notifyOps("[Madsi] " + t.name() + " disabled. It unloads on the next restart.", false);
    return new Result(true, null, List.of());
  }

  /* --- delete --- */

  /** The files and folders known to belong to the mod: config files owned by its mod id (config
   *  docs override config owners) plus a folder in {@code mods/} named after the mod. */
  private List<Path> certainFiles(Target t) {
    List<Path> out = new ArrayList<>();
    Map<Path, String> owners = new HashMap<>(adapter.configOwners());
    // On a path present in both maps, the configDocs owner wins.
    owners.putAll(adapter.configDocs());
    owners.forEach((p, owner) -> {
      if (owner.equalsIgnoreCase(t.modId()) && deletable(p)) out.add(p);
    });
    Path modsDir = adapter.modsDir();
    if (modsDir != null) {
      // childNamed rejects a name that would reach outside mods/, such as one containing "/" or
      // "..". The real path is stored, so a symlinked folder is listed by its target.
      Path dir = childNamed(modsDir, t.name());
      if (dir != null && Files.isDirectory(dir, NOFOLLOW_LINKS) && deletable(dir))
        out.add(real(dir));
    }
    return out;
  }

  /** Guesses: paths under the unowned, non-tier-1 config roots whose squashed name contains the
   *  mod's squashed id or name. Walks are depth-bounded and the result is capped. */
  private List<Path> guessedFiles(Target t, List<Path> certain) {
    List<String> keys = new ArrayList<>();
    // A squashed key shorter than MIN_KEY is dropped, so "abc" yields no guesses. When the id and
    // the name squash alike, only one key is kept.
    for (String key : List.of(squash(t.modId()), squash(t.name())))
      if (key.length() >= MIN_KEY && !keys.contains(key)) keys.add(key);
    List<Path> out = new ArrayList<>();
    if (keys.isEmpty()) return out;
    for (ConfigRoot root : adapter.configRoots()) {
      if (root.tier1() || root.owner() != null) continue;
      try (Stream<Path> walk = Files.walk(root.dir(), 3)) {
        walk.filter(p -> !p.equals(root.dir()))
            .filter(p -> keys.stream().anyMatch(k -> squash(p.getFileName().toString()).contains(k)))
            .filter(p -> certain.stream().noneMatch(c -> p.startsWith(c) || c.startsWith(p)))
            .filter(p -> out.stream().noneMatch(p::startsWith))
            .filter(this::deletable)
            .limit(MAX_PLAN)
            .forEach(out::add);
      } catch (IOException | RuntimeException ignored) {}
    }
    return out;
  }

  /** The direct child of {@code dir} literally named {@code name}, or null. The containment check
   *  is lexical. */
  static Path childNamed(Path dir, String name) {
    try {
      Path c = dir.resolve(name).normalize();
      // For example, "a/b" resolves below dir/a and ".." resolves above dir; both give null.
      return dir.normalize().equals(c.getParent()) ? c : null;
    } catch (RuntimeException e) {
      return null; // a name that is no valid path
    }
  }

  /** Lowercase letters/digits only, extensions peeled: matching survives case (GlowCatacombs/),
   *  punctuation (like_dough.json), and format (.json5) in both key and filename. */
  static String squash(String s) {
    if (s == null) return "";
    // For example, "Like_Dough.json5" becomes "likedough". Only one trailing extension is peeled.
    return s.toLowerCase(Locale.ROOT)
        .replaceAll("\\.(jar|json5?|toml|ya?ml|properties|cfg|conf|txt)$", "")
        .replaceAll("[^a-z0-9]", "");
  }

  private boolean deletable(Path p) {
    return deletable(p, serverRoot, Collections.singletonList(adapter.modsDir()), deny);
  }

  /** Is {@code p} strictly inside {@code root}, none of {@code jarDirs}, not denied and, for a
   *  folder, holding nothing denied within 8 levels? Judged on real paths. */
  private static boolean deletable(Path p, Path root, List<Path> jarDirs, DenySet deny) {
    Path real = real(p), realRoot = real(root);
    // The root itself and anything whose real path is unresolvable (missing or broken link) is not
    // deletable.
    if (real == null || realRoot == null || !real.startsWith(realRoot) || real.equals(realRoot)) return false;
    for (Path dir : jarDirs)
      if (dir != null && real.equals(real(dir))) return false;
    if (deny.denies(real)) return false;
    if (!Files.isDirectory(real)) return true;
    try (Stream<Path> walk = Files.walk(real, 8)) {
      return walk.noneMatch(deny::denies);
    } catch (IOException | RuntimeException e) {
      // If the contents can't be fully scanned, the folder counts as not deletable.
      return false;
    }
  }

  private static Path real(Path p) {
    try { return p.toRealPath(); } catch (IOException e) { return null; }
  }

  /** Plan one deletion for a loaded jar (by its {@code sha512}) or a disabled one (by {@link #disabled()}
   *  id): the jar, the files offered with it (certain ones and guesses, under opaque ids) and the
   *  loaded mods that depend on it. */
  public synchronized JsonObject plan(String sha, String disabledId) {
    JsonObject out = new JsonObject();
    out.addProperty("type", "mod_delete_plan");
    Target t = sha != null ? loadedTarget(sha) : disabledTarget(disabledId);
    if (t == null) { out.addProperty("error", "not_found"); return out; }

    Map<String, Path> offered = new HashMap<>();
    JsonArray files = new JsonArray();
    List<Path> certain = certainFiles(t);
    for (Path p : certain) add(files, offered, p, true);
    for (Path p : guessedFiles(t, certain)) add(files, offered, p, false);
    // A new plan for the same key replaces the earlier one, so file ids offered before no longer
    // resolve.
    plans.put(planKey(sha, disabledId), offered);

    JsonObject jar = new JsonObject();
    jar.addProperty("fileName", t.jar().getFileName().toString());
    jar.addProperty("name", t.name());
    jar.addProperty("loaded", t.loaded() != null);
    try { jar.addProperty("sizeBytes", Files.size(t.jar())); } catch (IOException ignored) {}
    out.add("jar", jar);
    out.add("files", files);

    // Dependents are only known for a loaded jar.
    JsonArray needed = new JsonArray();
    if (t.loaded() != null) adapter.dependentsOf(t.loaded()).forEach(needed::add);
    out.add("neededBy", needed);
    return out;
  }

  private void add(JsonArray files, Map<String, Path> offered, Path path, boolean certain) {
    // The plan holds at most MAX_PLAN paths in total, and a path already offered is skipped.
    if (offered.size() >= MAX_PLAN || offered.containsValue(path)) return;
    String fileId = idOf(path);
    offered.put(fileId, path);
    JsonObject f = new JsonObject();
    f.addProperty("id", fileId);
    // Backslashes become "/" so the panel sees the same separators on every platform.
    f.addProperty("path", serverRoot.relativize(path).toString().replace('\\', '/'));
    f.addProperty("dir", Files.isDirectory(path));
    f.addProperty("sizeBytes", sizeOf(path));
    f.addProperty("certain", certain);
    files.add(f);
  }

  /** Delete the jar, then the approved paths resolved from the plan ({@code approved} empty = jar
   *  only). Jar first: if the jar delete fails, nothing else is touched. A loaded mod's files are
   *  queued for the next boot instead; a disabled one's are deleted now. */
  public synchronized Result delete(String sha, String disabledId, List<String> approved,
                                    boolean force) {
    if (!core.isModInstallAllowed()) return Result.fail("Changing mods is switched off on this server.");
    Target t = sha != null ? loadedTarget(sha) : disabledTarget(disabledId);
    if (t == null) return Result.fail("That mod is no longer on this server.");
    Result refused = refuse(t, force);
    if (refused != null) return refused;
    // Without a stored plan, any approved id fails below; an empty approved list still deletes the
    // jar alone.
    Map<String, Path> offered = plans.getOrDefault(planKey(sha, disabledId), Map.of());
    // A kept jar's delete ignores approved paths.
    List<Path> approvedPaths = new ArrayList<>();
    boolean kept = t.jar().startsWith(keptDir());
    for (String id : kept ? List.<String>of() : approved) {
      Path p = offered.get(id);
      // The whole delete is refused before the jar is touched.
      if (p == null) return Result.fail("The list of files changed; open Delete again.");
      approvedPaths.add(p);
    }
    try {
      // Only a loaded jar is re-hashed; a disabled or kept jar is deleted as it is.
      if (t.loaded() != null && !sameJar(t, sha))
        return Result.fail("The jar changed on disk since it was listed; rescan and try again.");
      // Throws when the jar is already gone or locked, and the approved paths are then left alone.
      Files.delete(t.jar());
    } catch (Exception e) { return locked(e); }
    if (t.loaded() != null) {
      // Queued under the loaded identity; the drain re-judges every path.
      queue(approvedPaths, t.modId());
      core.notePendingRemoval(t.modId(), "deleted");
    } else {
      for (Path p : approvedPaths) deleteTree(p, deny);
    }
    // Runs after the jar is gone, so a bundle left holding nothing but its marker is removed.
    if (kept) tidyKept(serverRoot, t.jar());
    MadsiCore.LOGGER.info("[Madsi] {} deleted{}.", t.name(),
        approvedPaths.isEmpty() ? "" : " with " + approvedPaths.size() + " config file(s)");
    adapter.notifyOps("[Madsi] " + t.name() + " deleted."
        + (t.loaded() != null ? " It unloads on the next restart." : ""), false);
    return new Result(true, null, List.of());
  }

  /** Keeps the plan of a loaded jar apart from the plan of a disabled one. */
  private static String planKey(String sha, String disabledId) {
    // The sha is lowercased, so a plan made with one letter case is found with another.
    return sha != null ? "sha:" + sha.toLowerCase(Locale.ROOT) : "off:" + disabledId;
  }

  /* --- the queue --- */

  /** The queue file under {@code .madsi}: the queued paths (relative to the server root), the world
   *  they were queued in, and each path's owner mod id. */
  private static final String PENDING = "pending-deletes.json";

  private record Pending(String world, List<String> paths,
                         Map<String, String> owners) {}

  /** Queue {@code paths} of mod {@code owner} for deletion at the next boot. */
  private void queue(List<Path> paths, String owner) {
    if (paths.isEmpty()) return;
    Path pending = serverRoot.resolve(".madsi").resolve(PENDING);
    String world = WorldSwap.activeId(serverRoot);
    Pending old = readPending(pending);
    // Objects.equals treats two null worlds (no world active) as the same world.
    boolean sameWorld = old != null && Objects.equals(old.world(), world);
    // A queue from another world is run before it is replaced.
    if (old != null && !sameWorld) runFor(old);
    List<String> rels = new ArrayList<>(sameWorld ? old.paths() : List.of());
    Map<String, String> owners = new HashMap<>(sameWorld && old.owners() != null
        ? old.owners() : Map.of());
    for (Path p : paths) {
      String rel = serverRoot.relativize(p).toString();
      rels.add(rel);
      // A path queued without an owner is deleted at the drain whenever it is still deletable.
      if (owner != null) owners.put(rel, owner);
    }
    try {
      FileReplace.write(pending,
          GSON.toJson(new Pending(world, rels, owners)).getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      MadsiCore.LOGGER.warn("[Madsi] Couldn't record config files to delete: {}", e.getMessage());
    }
  }

  private static Pending readPending(Path pending) {
    try {
      String raw = Files.readString(pending);
      // A bare array has no world, so it runs only while no world is active; otherwise it is
      // skipped.
      if (raw.trim().startsWith("[")) { // a bare path list: no world or owners
        String[] legacy = GSON.fromJson(raw, String[].class);
        return new Pending(null, legacy == null ? List.of() : List.of(legacy), null);
      }
      Pending p = GSON.fromJson(raw, Pending.class);
      // A queue without a paths list reads as no queue.
      return p == null || p.paths() == null ? null : p;
    } catch (IOException | RuntimeException e) { return null; }
  }

  /** Forget queued paths matching {@code paths} by path prefix in either direction, or the whole
   *  queue when {@code paths} is null. Does nothing when the queue belongs to another world than
   *  the active one. */
  public static void unqueue(Path root, List<String> paths) {
    Path serverRoot = root.toAbsolutePath().normalize();
    Path pending = serverRoot.resolve(".madsi").resolve(PENDING);
    Pending old = readPending(pending);
    // A queue recorded for another world is left untouched.
    if (old != null && !Objects.equals(old.world(), WorldSwap.activeId(serverRoot)))
      return;
    try {
      if (old == null || paths == null) { Files.deleteIfExists(pending); return; }
      List<String> kept = old.paths().stream().filter(rel -> {
        Path p = serverRoot.resolve(rel).normalize();
        return paths.stream().map(s -> serverRoot.resolve(s).normalize())
            .noneMatch(u -> u.startsWith(p) || p.startsWith(u));
      }).toList();
      // The file is rewritten only when something was dropped.
      if (kept.size() < old.paths().size())
        FileReplace.write(pending, GSON.toJson(
            new Pending(old.world(), kept, old.owners())).getBytes(StandardCharsets.UTF_8));
    } catch (IOException | RuntimeException e) {
      MadsiCore.LOGGER.warn("[Madsi] Couldn't update the config files queued to delete: {}", e.getMessage());
    }
  }

  /* --- next-boot drain --- */

  /** Run the queued deletes, if any, and drop the queue file. */
  public void runPending() {
    Path pending = serverRoot.resolve(".madsi").resolve(PENDING);
    if (!Files.exists(pending)) return;
    Pending queued = readPending(pending);
    if (queued != null) runFor(queued);
    // The queue file is dropped even when unreadable, or when its world was skipped, so those
    // paths are not retried.
    try { Files.deleteIfExists(pending); } catch (IOException ignored) {}
  }

  /** Delete the queued paths in the world they were queued in (the active one, or its parked
   *  pack), skipping a path whose owner mod is present there and re-judging every path. */
  private void runFor(Pending pending) {
    boolean active = Objects.equals(pending.world(), WorldSwap.activeId(serverRoot));
    // A world that is not active is reached through its parked pack; null means it is gone or
    // being switched.
    Path root = active ? serverRoot : WorldPacks.parkedPack(serverRoot, pending.world());
    if (root == null) {
      if (!pending.paths().isEmpty())
        MadsiCore.LOGGER.info("[Madsi] Skipped deleting files left by deleted mods: their world is gone or being switched.");
      return;
    }
    DenySet rootDeny = active ? deny : new DenySet(root);
    // A parked pack has no adapter, so both its mods/ and plugins/ folders are protected and
    // scanned.
    List<Path> jarDirs = active ? Collections.singletonList(adapter.modsDir())
        : List.of(root.resolve("mods"), root.resolve("plugins"));
    Set<String> present = new HashSet<>();
    if (active) {
      for (String id : adapter.loadedModIds()) present.add(id.toLowerCase(Locale.ROOT));
    } else {
      for (Path dir : jarDirs)
        for (Path jar : list(dir, p -> p.getFileName().toString().endsWith(JAR), false)) {
          String id = metadata(jar)[0];
          if (id != null) present.add(id.toLowerCase(Locale.ROOT));
        }
    }
    int deleted = 0;
    for (String rel : pending.paths()) {
      Path p = root.resolve(rel).normalize();
      String owner = pending.owners() == null ? null : pending.owners().get(rel);
      // The path stays on disk, and since the queue file is dropped afterwards, it is not queued
      // again.
      if (owner != null && present.contains(owner.toLowerCase(Locale.ROOT))) continue; // its mod is back
      // NOFOLLOW_LINKS lets a dangling link pass the existence test, but deletable then rejects it
      // because it has no real path.
      if (!Files.exists(p, NOFOLLOW_LINKS) || !deletable(p, root, jarDirs, rootDeny)) continue;
      if (deleteTree(p, rootDeny)) deleted++;
    }
    if (deleted > 0)
      MadsiCore.LOGGER.info("[Madsi] Deleted {} file(s) or folder(s) left by deleted mods.", deleted);
  }

  private static boolean deleteTree(Path tree, DenySet deny) {
    try {
      Files.walkFileTree(tree, new SimpleFileVisitor<>() {
        @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
          // A kept denied file leaves its folder non-empty, so postVisitDirectory keeps that
          // folder and its parents.
          if (!deny.denies(f)) Files.delete(f); // denied files stay
          return FileVisitResult.CONTINUE;
        }
        @Override public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
          try (Stream<Path> s = Files.list(d)) { if (s.findAny().isEmpty()) Files.delete(d); }
          return FileVisitResult.CONTINUE;
        }
      });
      // True even when denied files stayed behind.
      return true;
    } catch (IOException e) {
      MadsiCore.LOGGER.warn("[Madsi] Couldn't delete {}: {}", tree, e.getMessage());
      return false;
    }
  }

  /** The enabled jar in {@code modsDir} carrying {@code modId}, if any. */
  public static Path twin(Path modsDir, String modId) {
    if (modId == null) return null;
    // Only ".jar" names count, so a ".jar.disabled" file is never a twin. A missing mods folder
    // gives null.
    try (Stream<Path> s = Files.list(modsDir)) {
      return s.filter(p -> p.getFileName().toString().endsWith(JAR))
              .filter(p -> modId.equalsIgnoreCase(metadata(p)[0]))
              .findFirst().orElse(null);
    } catch (IOException e) {
      return null;
    }
  }

  private static long sizeOf(Path p) {
    try (Stream<Path> s = Files.walk(p, 8)) {
      // The size counts files up to 8 levels down and is 0 when the walk fails.
      return s.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
    } catch (IOException | RuntimeException e) {
      return 0L;
    }
  }

  /* --- shared: jar metadata (fabric json / mods.toml / plugin.yml) --- */

  private static final Gson GSON = new Gson();
  private static final java.util.regex.Pattern TOML_FIELD =
      java.util.regex.Pattern.compile("(?m)^\\s*(modId|displayName|version)\\s*=\\s*\"([^\"]*)\"");
  private static final java.util.regex.Pattern YML_FIELD =
      java.util.regex.Pattern.compile("(?m)^(name|version):\\s*['\"]?([^'\"\\r\\n]+)");

  /** {@code [modId, name, version]}; null members when the jar has no readable metadata. */
  public static String[] metadata(Path jar) {
    String[] out = new String[3];
    try (ZipFile zip = new ZipFile(jar.toFile())) {
      // The first metadata kind found wins: fabric.mod.json, then neoforge.mods.toml, then
      // paper-plugin.yml, then plugin.yml.
      ZipEntry fabric = zip.getEntry("fabric.mod.json");
      if (fabric != null) {
        JsonObject o = GSON.fromJson(
            new String(zip.getInputStream(fabric).readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        out[0] = str(o, "id");
        out[1] = str(o, "name");
        out[2] = str(o, "version");
        return out;
      }
      ZipEntry toml = zip.getEntry("META-INF/neoforge.mods.toml");
      if (toml != null) {
        String body = new String(zip.getInputStream(toml).readAllBytes(), StandardCharsets.UTF_8);
        java.util.regex.Matcher m = TOML_FIELD.matcher(body);
        while (m.find()) {
          int i = switch (m.group(1)) { case "modId" -> 0; case "displayName" -> 1; default -> 2; };
          // The first value of each key is kept, and a value starting with "$" is skipped as an
          // unfilled placeholder.
          if (out[i] == null && !m.group(2).startsWith("$")) out[i] = m.group(2);
        }
        return out;
      }
      for (String plugin : List.of("paper-plugin.yml", "plugin.yml")) {
        ZipEntry yml = zip.getEntry(plugin);
        if (yml == null) continue;
        String body = new String(zip.getInputStream(yml).readAllBytes(), StandardCharsets.UTF_8);
        java.util.regex.Matcher m = YML_FIELD.matcher(body);
        while (m.find()) {
          // A plugin's name doubles as its mod id.
          if (m.group(1).equals("name") && out[1] == null) out[1] = out[0] = m.group(2).trim();
          if (m.group(1).equals("version") && out[2] == null) out[2] = m.group(2).trim();
        }
        return out;
      }
    } catch (IOException | RuntimeException ignored) {}
    return out;
  }

  private static String str(JsonObject o, String key) {
    // Missing or non-primitive values give null.
    return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
  }
}
