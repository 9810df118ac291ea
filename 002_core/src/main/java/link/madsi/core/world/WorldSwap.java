package link.madsi.core.world;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import link.madsi.core.launch.Launcher;
import link.madsi.core.util.FileReplace;

/**
 * Performs the folder moves for a world switch. The switch is recorded in a journal, and
 * if it fails it undoes its moves based on the journal phase. A pending world takeover
 * is completed by {@link #settleTakeOver(Path)}.
 */
public final class WorldSwap {

	static final String FILES = "files";
	static final String SETTINGS_FILE = "settings.properties";
	static final String ACTIVE = "active";

	private static final String JOURNAL = "switch.properties";
	private static final String RESULT = "switch-result.properties";
	private static final String TAKEOVER = "takeover.properties";
	private static final String UNDO = "undo-";
	/** Folder lists in the journal are joined with "/". */
	private static final String SEP = "/";

	private WorldSwap() {
	}

	static Path worldsDir(final Path rootDir) {
		return rootDir.resolve(".madsi").resolve("worlds");
	}

	static Path worldDir(final Path rootDir, final String worldId) {
		return worldsDir(rootDir).resolve(worldId);
	}

	/** The id of the active world, or null when none is active. */
	public static String activeId(final Path rootDir) {
		try {
			// Trimming removes a trailing newline. A missing or unreadable file means no world is
			// active.
			final String id = Files.readString(worldsDir(rootDir).resolve(ACTIVE)).trim();
			return id.isEmpty() ? null : id;
		} catch (final IOException e) {
			return null;
		}
	}

	static void setActive(final Path rootDir, final String id) throws IOException {
		FileReplace.write(worldsDir(rootDir).resolve(ACTIVE), id.getBytes(StandardCharsets.UTF_8));
	}

	/** The switch waiting on or underway, or null when none is. */
	public static Properties journal(final Path rootDir) {
		final Path file = worldsDir(rootDir).resolve(JOURNAL);
		if (!Files.exists(file)) {
			return null;
		}
		final Properties p = WorldFiles.loadProperties(file);
		// A journal that lacks from or to is treated as no switch.
		return p.getProperty("from") == null || p.getProperty("to") == null ? null : p;
	}

	/** The result of the last switch, or null. */
	public static Properties result(final Path rootDir) {
		final Path file = worldsDir(rootDir).resolve(RESULT);
		return Files.exists(file) ? WorldFiles.loadProperties(file) : null;
	}

	/** Queues a switch that runs when the current server stops. */
	static void queue(final Path rootDir, final String fromId, final String toId,
			final List<String> fromWorlds, final List<String> fromPack, final boolean fromMadsi,
			final String fromBase, final String toBase, final String[] map) throws IOException {
		final Properties p = new Properties();
		if (map != null) {
			// The map array holds the level, the source format, the target format, and then any
			// pack entries.
			p.setProperty("map", map[0]);
			p.setProperty("mapFrom", map[1]);
			p.setProperty("mapTo", map[2]);
			p.setProperty("mapPack", String.join(SEP, Arrays.asList(map).subList(3, map.length)));
		}
		p.setProperty("from", fromId);
		p.setProperty("to", toId);
		p.setProperty("fromBase", fromBase);
		p.setProperty("toBase", toBase);
		p.setProperty("phase", "queued");
		p.setProperty("sep", SEP);
		p.setProperty("worlds", String.join(SEP, fromWorlds));
		p.setProperty("pack", String.join(SEP, fromPack));
		p.setProperty("madsi", Boolean.toString(fromMadsi));
		p.setProperty("requestedAt", Long.toString(System.currentTimeMillis()));
		WorldFiles.storeProperties(worldsDir(rootDir).resolve(JOURNAL), p);
	}

	/** Removes a queued switch so the next stop only stops. */
	static void cancel(final Path rootDir) throws IOException {
		final Properties p = journal(rootDir);
		if (p != null && !"queued".equals(p.getProperty("phase"))) {
			throw new IOException("the switch has started");
		}
		Files.deleteIfExists(worldsDir(rootDir).resolve(JOURNAL));
	}

	/**
	 * Runs a queued switch, continues one that was interrupted, or undoes one that failed.
	 *
	 * @param launch true when called at a server start, where a still-queued switch is left alone
	 * @return true when the target server should be started now
	 */
	public static boolean run(final Path rootDir, final boolean launch) {
		final Path root = rootDir.toAbsolutePath().normalize();
		try {
			// A takeover renames world folders and can change the active id, so it is settled
			// before the journal's ids are used.
			settleTakeOver(root);
		} catch (final IOException e) {
			System.err.println("[Madsi] Couldn't finish a world taking another's place: "
				+ e.getMessage());
		}
		Properties journal = journal(root);
		if (journal == null || (launch && "queued".equals(journal.getProperty("phase")))
			|| Launcher.willTakeNextStart(root)) {
			return false;
		}
		final Path path = worldsDir(root).resolve(JOURNAL);
		final String from = journal.getProperty("from");
		final String to = journal.getProperty("to");
		final List<String> pack = list(journal, "pack");
		final boolean madsi = "true".equals(journal.getProperty("madsi"));
		final Path fromDir = WorldFiles.containerAt(root, journal.getProperty("fromBase"));
		final Path toDir = WorldFiles.containerAt(root, journal.getProperty("toBase"));
		// The lock check applies only while queued. Once a phase has started, the source's folders
		// may already be moved.
		if ("queued".equals(journal.getProperty("phase"))
			&& heldElsewhere(fromDir, list(journal, "worlds"))) {
			// Another server still has a saved world open, so its data is not ready to
			// move away. Leave the request queued until that server exits.
			System.err.println("[Madsi] Another server has this world open, so the "
				+ "world switch waits until it stops.");
			return false;
		}
		try {
			if (!journal.getProperty("phase", "").startsWith(UNDO)) {
				if ("queued".equals(journal.getProperty("phase"))) {
					// Each phase is stored before its moves begin, so an interrupted run knows how
					// far it got. A rerun of any phase skips folders that have already been moved.
					journal.setProperty("phase", "out");
					WorldFiles.storeProperties(path, journal);
				}
				if ("out".equals(journal.getProperty("phase"))) {
					moveOut(root, fromDir, from, list(journal, "worlds"), pack, madsi);
					if (journal.getProperty("map") != null) {
						journal.setProperty("phase", "map");
						WorldFiles.storeProperties(path, journal);
					}
				}
				if ("map".equals(journal.getProperty("phase"))) {
					takeMap(root, from, to, list(journal, "worlds"), journal);
				}
				// The incoming list is taken once, from what is stored before any folder moves in,
				// and kept in the journal. A rerun after a crash reads it from there, because
				// folders already moved in no longer show up in the stored files.
				if (!"in".equals(journal.getProperty("phase"))) {
					final List<String> incoming =
						new ArrayList<>(WorldFiles.childDirs(worldDir(root, to).resolve(FILES)));
					// The pack is moved separately by movePack, so its folder is not a world.
					incoming.remove(".madsi-pack");
					journal.setProperty("incoming", String.join(journal.getProperty("sep", ","), incoming));
					journal.setProperty("phase", "in");
					WorldFiles.storeProperties(path, journal);
				}
				moveIn(root, toDir, to, list(journal, "incoming"), pack, madsi);
				setActive(root, to);
				Files.delete(path);
				writeResult(root, journal, null);
				// At a server start the target is started now. Otherwise the caller decides.
				return launch;
			}
		} catch (final Exception e) {
			String failure = e.getMessage() == null ? e.toString() : e.getMessage();
			// The phase is read back from disk rather than from memory, so the undo starts from
			// the last phase that was actually recorded.
			final Properties current = journal(root);
			// A missing journal is treated as queued, which leaves nothing to undo.
			final String phase = current == null ? "queued" : current.getProperty("phase", "queued");
			boolean rolledIn = false;
			try {
				if ("queued".equals(phase)) {
					// Nothing had been moved yet, so there is nothing to undo.
					Files.deleteIfExists(path);
				} else {
					// The undo phase is named after the phase that failed: undo-out, undo-map or
					// undo-in. It is stored before any undo step, so a crash during the undo
					// resumes the undo instead of the switch.
					current.setProperty("phase", UNDO + phase);
					current.setProperty("error", failure);
					WorldFiles.storeProperties(path, current);
					rolledIn = true;
				}
			} catch (final Exception recordError) {
				failure += "; putting it back also failed: " + recordError.getMessage();
			}
			// Without a recorded undo phase, no undo is tried. The failure is reported and the run
			// ends.
			if (!rolledIn) {
				writeResult(root, journal, failure);
				System.err.println("[Madsi] The world switch from " + from + " to "
					+ to + " failed: " + failure);
				// A switch that was still queued moved nothing, so no server is started for it.
				return launch && !"queued".equals(phase);
			}
			journal = current;
		}
		// This holds the failure from this run, or the one recorded by an earlier run whose undo
		// is being resumed.
		String failure = journal.getProperty("error", "");
		try {
			// The target is put back first. Recording undo-from afterwards makes a rerun skip
			// straight to restoring the source.
			if ("undo-in".equals(journal.getProperty("phase"))) {
				putTargetBack(root, toDir, to, list(journal, "incoming"), pack, madsi);
				journal.setProperty("phase", "undo-from");
				WorldFiles.storeProperties(path, journal);
			}
			if ("undo-map".equals(journal.getProperty("phase"))) {
				dropMap(worldDir(root, to).resolve(FILES));
			}
			// Only after undo-in were the target's settings applied, so only then are the source's
			// settings and active id restored. After undo-out or undo-map the server folder still
			// carries the source's settings.
			putSourceBack(root, fromDir, from, pack, madsi, "undo-from".equals(journal.getProperty("phase")));
			// The journal is removed only once the undo has finished. If the undo throws, the
			// journal stays in its undo phase and the next run tries again.
			Files.delete(path);
		} catch (final Exception recovery) {
			failure += "; putting it back also failed: " + recovery.getMessage();
		}
		writeResult(root, journal, failure);
		System.err.println("[Madsi] The world switch from " + from + " to " + to
			+ " failed: " + failure);
		// After an undo, the source is back in place, so a server start goes ahead with it.
		return launch;
	}

	/** Moves the target's folders and pack back into its stored files. */
	private static void putTargetBack(final Path rootDir, final Path toDir, final String to,
			final List<String> incoming, final List<String> pack, final boolean targetMadsi) throws IOException {
		final Path stored = worldDir(rootDir, to).resolve(FILES);
		for (final String name : incoming) {
			final Path dir = WorldFiles.directChild(toDir, name);
			if (dir != null && Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)
					&& !Files.exists(stored.resolve(name), LinkOption.NOFOLLOW_LINKS)) {
				Files.move(dir, stored.resolve(name));
			}
		}
		WorldFiles.movePack(pack, rootDir, stored.resolve(".madsi-pack"), false, targetMadsi);
	}

	/**
	 * Moves the source's stored folders and pack back, and when asked also restores its
	 * settings and makes it the active world again.
	 */
	private static void putSourceBack(final Path rootDir, final Path fromDir, final String from,
			final List<String> pack, final boolean sourceMadsi, final boolean restoreSettings) throws IOException {
		final Path stored = worldDir(rootDir, from).resolve(FILES);
		// Every stored folder goes back, not only the ones listed in the journal.
		for (final String name : WorldFiles.childDirs(stored)) {
			if (name.equals(".madsi-pack")) {
				continue;
			}
			final Path dir = WorldFiles.directChild(fromDir, name);
			// Leave a folder already in place rather than merging different saves.
			if (dir != null && !Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
				Files.move(stored.resolve(name), dir);
			}
		}
		WorldFiles.movePack(pack, stored.resolve(".madsi-pack"), rootDir,
			restoreSettings, sourceMadsi);
		if (restoreSettings) {
			final Map<String, String> settings = WorldFiles.pick(WorldFiles.loadProperties(
				worldDir(rootDir, from).resolve(SETTINGS_FILE)));
			if (!settings.isEmpty()) {
				WorldFiles.setProperties(rootDir.resolve("server.properties"), settings);
			}
			setActive(rootDir, from);
		}
	}

	/** Copies the marked map from the source's files into the target before it starts. */
	private static void takeMap(final Path rootDir, final String from, final String to,
			final List<String> saves, final Properties journal) throws IOException {
		final Path source = worldDir(rootDir, from).resolve(FILES);
		final Path target = worldDir(rootDir, to).resolve(FILES);
		final List<String> pack = list(journal, "mapPack");
		// A new map replaces every save the target had stored.
		dropMap(target);
		// For example, saves of 300 MB and 200 MB plus a 50 MB pack need 550 MB of usable space on
		// the store holding the target world.
		long size = 0;
		for (final String name : saves) {
			size += WorldFiles.treeSize(source.resolve(name));
		}
		for (final String name : pack) {
			size += WorldFiles.treeSize(source.resolve(".madsi-pack").resolve(name));
		}
		// Check the free space before copying anything.
		if (Files.getFileStore(worldDir(rootDir, to)).getUsableSpace() < size) {
			throw new IOException("there isn't room on the disk to copy the world");
		}
		for (final String name : saves) {
			final Path save = WorldFiles.directChild(source, name);
			if (save != null && Files.isDirectory(save, LinkOption.NOFOLLOW_LINKS)) {
				WorldFiles.copyTree(save, target.resolve(name));
			}
		}
		final String level = journal.getProperty("map");
		// The chosen level must be one of the copied saves.
		if (!Files.isDirectory(target.resolve(level), LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("the server stopped without a save named " + level);
		}
		// Adapt the copied save's layout from the source's format to the target's.
		WorldFiles.adaptLayout(target, level, journal.getProperty("mapFrom"),
			journal.getProperty("mapTo"), LevelDat.dataVersion(target.resolve(level)));
		WorldFiles.copyPack(pack, source.resolve(".madsi-pack"),
			target.resolve(".madsi-pack"), false, null);
	}

	private static void dropMap(final Path files) throws IOException {
		for (final String name : WorldFiles.childDirs(files)) {
			if (!name.equals(".madsi-pack")) {
				WorldFiles.deleteTree(files.resolve(name));
			}
		}
	}

	/** Moves the source's worlds and loadout into the folder holding stored files. */
	private static void moveOut(final Path rootDir, final Path fromDir, final String from,
			final List<String> worlds, final List<String> pack, final boolean fromMadsi) throws IOException {
		final Path stored = worldDir(rootDir, from).resolve(FILES);
		Files.createDirectories(stored);
		for (final String name : worlds) {
			final Path dir = WorldFiles.directChild(fromDir, name);
			// A name that is already stored is not overwritten. This also keeps a rerun from
			// clobbering folders moved on the first try.
			if (dir != null && Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)
				&& !Files.exists(stored.resolve(name), LinkOption.NOFOLLOW_LINKS)) {
				Files.move(dir, stored.resolve(name));
			}
		}
		WorldFiles.movePack(pack, rootDir, stored.resolve(".madsi-pack"), false, fromMadsi);
		// Keep the source server's managed settings with its stored files.
		final Path settings = worldDir(rootDir, from).resolve(SETTINGS_FILE);
		final Map<String, String> values = WorldFiles.readSettings(rootDir);
		// An empty read leaves any earlier settings file as it was.
		if (!values.isEmpty()) {
			WorldFiles.writeProperties(settings, values);
		}
	}

	/** Moves the target's stored worlds and loadout into the server folder and applies its settings. */
	private static void moveIn(final Path rootDir, final Path toDir, final String to,
			final List<String> incoming, final List<String> pack, final boolean targetMadsi) throws IOException {
		final Path stored = worldDir(rootDir, to).resolve(FILES);
		Files.createDirectories(toDir);
		for (final String name : incoming) {
			final Path dir = WorldFiles.directChild(toDir, name);
			// Names no longer in the stored files were moved in by an interrupted earlier run and
			// are skipped.
			if (dir != null && Files.exists(stored.resolve(name), LinkOption.NOFOLLOW_LINKS)) {
				// Never replace a folder that is already in the server folder.
				if (Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
					throw new IOException("a folder named " + name + " is already in the server folder");
				}
				Files.move(stored.resolve(name), dir);
			}
		}
		final Path settingsFile = worldDir(rootDir, to).resolve(SETTINGS_FILE);
		final Map<String, String> configured = WorldFiles.pick(WorldFiles.loadProperties(settingsFile));
		final String levelName = configured.getOrDefault("level-name", "world");
		// With no stored worlds the server will make a new level. For example, with level-name
		// "world" and a leftover "world_nether", "world_2" is tried next and saved to the settings
		// if it is free.
		if (incoming.isEmpty()) {
			// With no stored worlds, pick a level name that no leftover folder uses.
			String candidate = levelName;
			for (int suffix = 2; leftover(toDir, candidate); suffix++) {
				candidate = levelName + "_" + suffix;
			}
			if (!candidate.equals(levelName)) {
				configured.put("level-name", candidate);
				WorldFiles.writeProperties(settingsFile, configured);
			}
		} else if (!incoming.contains(levelName)
				&& Files.exists(toDir.resolve(levelName), LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("a folder named " + levelName + " is already in the server folder");
		}
		WorldFiles.movePack(pack, stored.resolve(".madsi-pack"), rootDir, true, targetMadsi);
		if (!configured.isEmpty()) {
			WorldFiles.setProperties(rootDir.resolve("server.properties"), configured);
		}
	}

	/** Whether a folder for {@code level} or its Nether or End sibling already exists. */
	private static boolean leftover(final Path dir, final String level) {
		for (final String s : List.of(level, level + "_nether", level + "_the_end")) {
			if (Files.exists(dir.resolve(s), LinkOption.NOFOLLOW_LINKS)) {
				return true;
			}
		}
		return false;
	}

	// Reporting

	private static void writeResult(final Path rootDir, final Properties journal,
			final String error) {
		final Properties result = new Properties();
		result.setProperty("from", journal.getProperty("from"));
		result.setProperty("to", journal.getProperty("to"));
		result.setProperty("ok", Boolean.toString(error == null));
		// These fields are only kept on success, because revert reads them to queue the reverse
		// switch.
		if (error == null) {
			result.setProperty("sep", journal.getProperty("sep", ","));
			result.setProperty("incoming", journal.getProperty("incoming", ""));
			result.setProperty("pack", journal.getProperty("pack", ""));
			result.setProperty("madsi", journal.getProperty("madsi", "false"));
			result.setProperty("fromBase", journal.getProperty("fromBase", ""));
			result.setProperty("toBase", journal.getProperty("toBase", ""));
		}
		if (error != null) {
			result.setProperty("error", error);
		}
		result.setProperty("at", Long.toString(System.currentTimeMillis()));
		try {
			WorldFiles.storeProperties(worldsDir(rootDir).resolve(RESULT), result);
		} catch (final IOException e) {
			// A result that can't be written is left out.
		}
	}

	// Revert

	/**
	 * Switches from the given world back to the one the last switch replaced, provided that
	 * switch succeeded, the given world is still active and no switch is pending.
	 *
	 * @return true when the replaced world is active afterwards
	 */
	public static boolean revert(final Path rootDir, final String displaced) throws IOException {
		final Path root = rootDir.toAbsolutePath().normalize();
		final Properties last = result(root);
		if (last == null
			|| !"true".equals(last.getProperty("ok"))
			|| !displaced.equals(last.getProperty("to"))
			|| !displaced.equals(activeId(root))
			|| journal(root) != null) {
			return false;
		}
		// A set keeps the order and drops the level folders that are already listed as incoming.
		final Set<String> worlds = new LinkedHashSet<>(list(last, "incoming"));
		final String toBase = last.getProperty("toBase", "");
		final Path toDir = WorldFiles.containerAt(root, toBase);
		// Also take the current level's folder and its Nether and End siblings back.
		final String level = WorldFiles.readSettings(root).getOrDefault("level-name", "world");
		for (final String sibling : List.of(level, level + "_nether", level + "_the_end")) {
			final Path dir = WorldFiles.directChild(toDir, sibling);
			if (dir != null && Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
				worlds.add(sibling);
			}
		}
		// From and to, and the bases, are swapped. Passing no map means nothing is copied.
		queue(root, displaced, last.getProperty("from"), new ArrayList<>(worlds),
			list(last, "pack"), "true".equals(last.getProperty("madsi")), toBase,
			last.getProperty("fromBase", ""), null);
		// With launch false, a queued switch runs now unless another server holds a world. In that
		// case it stays queued and this returns false.
		run(root, false);
		return last.getProperty("from").equals(activeId(root));
	}

	// Take-over

	/**
	 * Lets the world {@code target} take the place of {@code old}: records the request and
	 * completes it with {@link #settleTakeOver}, which also finishes interrupted work.
	 */
	public static void takeOver(final Path rootDir, final String target, final String old)
			throws IOException {
		final Path root = rootDir.toAbsolutePath().normalize();
		final Properties p = new Properties();
		p.setProperty("old", old);
		p.setProperty("by", target);
		WorldFiles.storeProperties(worldsDir(root).resolve(TAKEOVER), p);
		settleTakeOver(root);
	}

	/** Completes a pending takeover. A no-op when none is pending. */
	static void settleTakeOver(final Path rootDir) throws IOException {
		final Path request = worldsDir(rootDir).resolve(TAKEOVER);
		if (!Files.exists(request)) {
			return;
		}
		final Properties p = WorldFiles.loadProperties(request);
		final String old = p.getProperty("old");
		final String by = p.getProperty("by");
		// The ids are reused as directory names, so a crafted value must not reach
		// outside the worlds directory.
		if (old != null && by != null && !old.contains("/") && !by.contains("/")
			&& !old.contains("..") && !by.contains("..")) {
			final Path oldDir = worldDir(rootDir, old);
			final Path newDir = worldDir(rootDir, by);
			final Path gone = worldsDir(rootDir).resolve(old + ".gone");
			// Move the old world aside and put the new one under the old id.
			if (Files.isDirectory(newDir, LinkOption.NOFOLLOW_LINKS)) {
				if (Files.exists(oldDir, LinkOption.NOFOLLOW_LINKS)) {
					// The old world is moved aside first and is only deleted after every rename
					// and marker update has been done.
					Files.move(oldDir, gone);
				}
				Files.move(newDir, oldDir);
			}
			if (by.equals(activeId(rootDir))) {
				// The active world now goes by the old id.
				setActive(rootDir, old);
			}
			// Point the launch marker at the old id as well.
			final Path launched = rootDir.resolve(".madsi").resolve("launch").resolve("launched");
			try {
				if (by.equals(Files.readString(launched).trim())) {
					FileReplace.write(launched, old.getBytes(StandardCharsets.UTF_8));
				}
			} catch (final IOException e) {
				// A missing launch marker needs no change.
			}
			// A queued switch from or to the new world follows it to the old id.
			final Properties journal = journal(rootDir);
			if (journal != null
				&& (by.equals(journal.getProperty("from")) || by.equals(journal.getProperty("to")))) {
				journal.replaceAll((key, id) -> ("from".equals(key) || "to".equals(key))
					&& by.equals(id) ? old : id);
				WorldFiles.storeProperties(worldsDir(rootDir).resolve(JOURNAL), journal);
			}
			// The last result names the ids from before the takeover, so it is dropped and revert
			// has nothing to act on.
			Files.deleteIfExists(worldsDir(rootDir).resolve(RESULT));
			if (Files.exists(gone, LinkOption.NOFOLLOW_LINKS)) {
				WorldFiles.deleteTree(gone);
			}
		}
		Files.delete(request);
	}

	/**
	 * Whether any world folder can be in use by another server. A lock that has been tried and
	 * fails is held by a running server; a lock file from a stopped server's crash is free.
	 * {@link java.nio.channels.OverlappingFileLockException} means this JVM already holds it,
	 * so the folder is not held by a foreign server.
	 */
	static boolean heldElsewhere(final Path container, final List<String> worlds) {
		for (final String world : worlds) {
			final Path lock = container.resolve(world).resolve("session.lock");
			if (!Files.isRegularFile(lock)) {
				continue;
			}
			// A null from tryLock means another process holds the lock. A lock that is obtained is
			// released at once.
			try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.WRITE)) {
				final FileLock l = channel.tryLock();
				if (l == null) {
					return true;
				}
				l.release();
			} catch (final OverlappingFileLockException e) {
				// Held by this JVM, not by another server.
			} catch (final IOException e) {
				// Cannot tell; the folder is treated as not held.
			}
		}
		return false;
	}

	private static List<String> list(final Properties p, final String key) {
		final String value = p.getProperty(key);
		// The separator is quoted so it is matched literally, and blank entries are dropped. For
		// example, "world/world_nether//" gives [world, world_nether]. A missing or blank value
		// gives an empty list.
		return value == null || value.isBlank() ? List.of()
			: Arrays.stream(value.split(Pattern.quote(p.getProperty("sep", ","))))
				.filter(s -> !s.isBlank()).toList();
	}
}
