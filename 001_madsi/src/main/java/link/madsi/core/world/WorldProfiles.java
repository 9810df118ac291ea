package link.madsi.core.world;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import link.madsi.core.MadsiCore;
import link.madsi.core.launch.LaunchSetup;
import link.madsi.core.launch.Launcher;
import link.madsi.core.launch.Runtimes;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.update.JarDownload;
import link.madsi.core.update.ModInstaller;
import link.madsi.core.update.ModLifecycle;
import link.madsi.core.util.FileReplace;

/// The worlds kept under .madsi/worlds: the active one, the parked ones, and the background job
/// that makes a new world or a copy of one for another version.
public final class WorldProfiles {
	/// File names and pieces inside a world's folder.
	private static final String PROFILE = "world.json", RUNTIME = "runtime.properties",
			REPLACES = "replaces", PARKED = "parked";

	/// A world's profile, stored as world.json in its folder. id is the folder's name.
	record Profile(String id, String name,
			long createdAt, String platform, String mc, boolean fresh,
			long lastActiveAt, String build, String runtime) {
		Profile withId(String newId) {
			return new Profile(newId, name, createdAt, platform, mc, fresh, lastActiveAt, build, runtime);
		}

		Profile renamed(String n) {
			return new Profile(id, n, createdAt, platform, mc, fresh, lastActiveAt, build, runtime);
		}

		Profile live(String plat, String version) {
			// Going live always clears fresh and stamps the time of the call.
			return new Profile(id, name, createdAt, plat, version, false, System.currentTimeMillis(), build, runtime);
		}

		Profile played() {
			// Only fresh changes; lastActiveAt is kept.
			return new Profile(id, name, createdAt, platform, mc, false, lastActiveAt, build, runtime);
		}
	}

	private final PlatformAdapter adapter;
	private final Path root;
	private final Function<String, String> console;
	private final String userAgent;
	private final Hooks hooks;

	public interface Hooks {
		boolean packWriting(String id);

		boolean livePack();

		/// Starts the world's modpack download into its pack; null on success, otherwise an
		/// error word.
		String stagePack(JsonObject stage, Path packDir);

		URI gateway();

		boolean mayInstall();
	}

	/// Set when the server begins stopping, so a running copy of the live world stops early.
	public void onServerStopping() {
		stopping = true;
	}

	private volatile boolean stopping;
	/// Something worth telling the panel after a finished job; null when there's nothing.
	private volatile String jobNote;

	/// A parked world's save size with the time it was measured.
	private record Size(long bytes, long at) {
	}

	private static final long SIZE_TTL_MS = 60_000;
	private final Map<String, Size> sizes = new ConcurrentHashMap<>();

	private long parkedSize(String id) {
		long now = System.currentTimeMillis();
		Size cached = sizes.get(id);
		// A size is reused for up to 60 s after it was measured. The first call, or any call once
		// that time has passed, walks the files again.
		if (cached == null || now - cached.at() > SIZE_TTL_MS) {
			cached = new Size(WorldFiles.treeSize(WorldSwap.worldDir(root, id).resolve("files")), now);
			sizes.put(id, cached);
		}
		return cached.bytes();
	}

	public WorldProfiles(PlatformAdapter adapter, Function<String, String> console, Hooks hooks) {
		this.adapter = adapter;
		this.hooks = hooks;
		this.root = adapter.gameDir().toAbsolutePath().normalize();
		this.console = console;
		this.userAgent = "madsi-mod/" + adapter.modVersion() + " (madsi.link)";
		for (Path dir : List.of(WorldSwap.worldsDir(root), root.resolve(".madsi/launch/runtimes"),
				root.resolve(".madsi/launch/java"))) {
			try {
				for (String name : WorldFiles.childDirs(dir)) {
					// Folders left with a .part suffix are jobs or downloads a restart cut short.
					if (name.endsWith(".part"))
						WorldFiles.deleteTree(dir.resolve(name));
				}
			} catch (IOException ignored) {
			}
		}
		/// So are uploads that were never unpacked.
		try {
			WorldFiles.deleteTree(root.resolve(".madsi/uploads"));
		} catch (IOException ignored) {
		}
	}

	/// The values the settings with a fixed set of choices accept.
	private static final Map<String, Set<String>> CHOICES = Map.of(
			"level-type", Set.of("minecraft:normal", "minecraft:flat", "minecraft:large_biomes", "minecraft:amplified"),
			"generate-structures", Set.of("true", "false"),
			"hardcore", Set.of("true", "false"),
			"gamemode", Set.of("survival", "creative", "adventure", "spectator"),
			"difficulty", Set.of("peaceful", "easy", "normal", "hard"));

	static boolean validSetting(String key, String value) {
		if (value == null)
			return false;
		return switch (key) {
			case "level-seed" -> SEED.matcher(value).matches();
			case "motd" -> value.length() <= 256
					&& value.chars().allMatch(c -> c == '\n' || !Character.isISOControl(c));
			case "view-distance", "simulation-distance" -> intIn(value, 2, 32);
			case "max-players" -> intIn(value, 1, 10_000);
			case "spawn-protection" -> intIn(value, 0, 1000);
			default -> CHOICES.getOrDefault(key, Set.of()).contains(value);
		};
	}

	private static boolean intIn(String value, int min, int max) {
		try {
			int n = Integer.parseInt(value);
			return n >= min && n <= max;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/// Settings that only matter when a world is first generated.
	static final Set<String> CREATION = Set.of("level-seed", "level-type", "generate-structures", "hardcore");

	private static final Gson GSON = new Gson();
	private static final Pattern JAR = Pattern.compile("^[A-Za-z0-9_+-][A-Za-z0-9._+-]{0,195}\\.jar$");
	private static final String MARKER = "madsi-world.id", PTEROIGNORE = ".pteroignore",
			IGNORE_BACKUPS = ".madsi/backups/", IGNORE_WORLDS = ".madsi/worlds/";
	/**
	 * Matches the lowercase text of UUID.randomUUID(), so ids made here pass the same check as ids
	 * from the panel.
	 */
	private static final Pattern ID = Pattern
			.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
	/// What a seed may carry: letters, digits and the spaces and signs a phrase needs.
	private static final Pattern SEED = Pattern.compile("^[A-Za-z0-9 _.,'!?-]{0,64}$");
	private static final int MAX_NAME = 64;

	/// Free space kept on top of what a job needs.
	private static final long HEADROOM = 512L << 20;

	/// Room for a runtime that still has to be downloaded.
	private static final long RUNTIME_BYTES = 1024L << 20;

	private static final long GIB = 1024L << 20;

	private static boolean validName(String name) {
		// The length is counted after stripping, but control characters are refused anywhere in
		// the name.
		return name != null && !name.isBlank() && name.strip().length() <= MAX_NAME
				&& name.chars().noneMatch(Character::isISOControl);
	}

	/// The profile a world folder holds, null when it has none or it can't be read.
	private Profile profile(String id) {
		// Only lowercase UUID-form ids are resolved into a folder path. Null or anything else
		// gives no profile.
		if (id == null || !ID.matcher(id).matches())
			return null;
		try {
			Profile p = GSON.fromJson(Files.readString(WorldSwap.worldDir(root, id).resolve(PROFILE)),
					Profile.class);
			// The id always comes from the folder name, never from what world.json stores.
			return p == null ? null : p.withId(id);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/// The runtime a world runs on, null for the server's original one.
	private String runtimeOf(String id) {
		Properties runtime =
				WorldFiles.loadProperties(WorldSwap.worldDir(root, id).resolve(RUNTIME));
		String key = runtime.getProperty("runtime");
		// "original" and a missing key both mean the server's own runtime.
		return key == null || "original".equals(key) ? null : key;
	}

	public String platformOf(String id) {
		Profile p = profile(id);
		return p == null ? null : p.platform();
	}

	/// A fresh world whose files hold more than a staged modpack has been played, and is saved
	/// as such.
	private Profile settled(Profile p) throws IOException {
		if (p == null || !p.fresh())
			return p;
		// A fresh world whose files hold nothing, or only .madsi-pack, still counts as unplayed.
		// Any other folder makes it played, and that is saved.
		boolean untouched = WorldFiles.childDirs(WorldSwap.worldDir(root, p.id()).resolve("files")).stream()
				.allMatch(n -> n.equals(".madsi-pack"));
		if (untouched)
			return p;
		Profile played = p.played();
		save(played);
		return played;
	}

	private void save(Profile p) throws IOException {
		FileReplace.write(
				WorldSwap.worldDir(root, p.id()).resolve(PROFILE),
				GSON.toJson(p).getBytes(StandardCharsets.UTF_8));
	}

	/// The active world's id, writing it a profile from the running server when it has none or
	/// an unreadable one.
	public synchronized String ensureActive() throws IOException {
		String id = WorldSwap.activeId(root);
		Profile existing = profile(id);
		if (existing == null) {
			// An active id counts as kept only when it is a valid id whose folder is a real
			// directory, not a link. Otherwise a new id is made and set active.
			boolean kept = id != null && ID.matcher(id).matches()
					&& Files.isDirectory(WorldSwap.worldDir(root, id),
							LinkOption.NOFOLLOW_LINKS);
			if (kept) {
				/// The unreadable profile is moved aside and a new one takes its place.
				Path profile = WorldSwap.worldDir(root, id).resolve(PROFILE);
				if (Files.exists(profile, LinkOption.NOFOLLOW_LINKS))
					FileReplace.move(profile,
							profile.resolveSibling(PROFILE + ".unreadable"));
			} else
				id = UUID.randomUUID().toString();
			String level = WorldFiles.readSettings(root).getOrDefault("level-name", "world");
			// The level name with its first letter upper-cased: "world" gives "World", and a blank
			// name gives "World". Longer results are cut to 64 characters.
			String named = level.isBlank() ? "World"
					: level.substring(0, 1).toUpperCase(Locale.ROOT) + level.substring(1);
			save(new Profile(id, named.length() > MAX_NAME ? named.substring(0, MAX_NAME) : named,
					System.currentTimeMillis(), adapter.platformName(), adapter.mcVersion(), false,
					System.currentTimeMillis(), null, kept ? runtimeOf(id) : null));
			if (!kept) {
				WorldSwap.setActive(root, id);
				ModLifecycle.adoptKept(root, id);
			}
			return id;
		}
		// The running server is the truth for the active world. A mismatch, or a fresh flag, is
		// saved with lastActiveAt stamped now.
		if (existing.fresh() || !adapter.platformName().equals(existing.platform())
				|| !adapter.mcVersion().equals(existing.mc()))
			save(existing.live(adapter.platformName(), adapter.mcVersion()));
		return id;
	}

	/// The worlds_list reply: every world with its settings, the pending or last switch, and the
	/// state of the world job.
	public JsonObject list() throws IOException {
		String active = ensureActive();
		JsonObject reply = new JsonObject();
		reply.addProperty("type", "worlds_list");
		reply.addProperty("active", active);
		reply.addProperty("platform", adapter.platformName());
		reply.addProperty("mc", adapter.mcVersion());
		/// Sizes are only given for parked worlds.
		JsonArray worlds = new JsonArray();
		for (String id : ids()) {
			boolean isActive = id.equals(active);
			// The active world's profile is left as read, since ensureActive just wrote it.
			Profile p = isActive ? profile(id) : settled(profile(id));
			if (p == null)
				continue;
			JsonObject row = GSON.toJsonTree(p).getAsJsonObject();
			row.addProperty("active", isActive);
			// The active world gets a JSON null here; its size changes while it runs.
			row.addProperty("bytes", isActive ? null : parkedSize(id));
			row.add("settings", GSON.toJsonTree(isActive ? WorldFiles.readSettings(root) : settings(id)));
			worlds.add(row);
		}
		reply.add("worlds", worlds);
		Properties work = WorldSwap.journal(root);
		if (work != null) {
			JsonObject journal = new JsonObject();
			journal.addProperty("from", work.getProperty("from"));
			journal.addProperty("to", work.getProperty("to"));
			journal.addProperty("phase", work.getProperty("phase"));
			journal.addProperty("requestedAt", WorldFiles.millis(work, "requestedAt"));
			reply.add("switching", journal);
		}
		Properties done = WorldSwap.result(root);
		if (done != null) {
			JsonObject result = new JsonObject();
			result.addProperty("from", done.getProperty("from"));
			result.addProperty("to", done.getProperty("to"));
			result.addProperty("ok", Boolean.parseBoolean(done.getProperty("ok")));
			result.addProperty("error", done.getProperty("error"));
			result.addProperty("at", WorldFiles.millis(done, "at"));
			reply.add("last", result);
		}
		String[] runningJob = job.get();
		if (runningJob != null) {
			JsonObject running = jobJson(runningJob, null);
			if (jobStep != null)
				running.addProperty("step", jobStep);
			reply.add("job", running);
		}
		String[] failed = jobFailed;
		if (failed != null)
			reply.add("jobFailed", jobJson(failed, failed[3]));
		if (jobNote != null)
			reply.addProperty("jobNote", jobNote);
		JsonObject hostIgnore = new JsonObject();
		List<String> lines = ignoreLines();
		hostIgnore.addProperty("backups", lines.contains(IGNORE_BACKUPS));
		hostIgnore.addProperty("worlds", lines.contains(IGNORE_WORLDS));
		reply.add("hostIgnore", hostIgnore);
		reply.addProperty("backupsBytes", WorldFiles.treeSize(root.resolve(".madsi").resolve("backups")));
		reply.add("launcher", LaunchSetup.status(root));
		return reply;
	}

	private static JsonObject jobJson(String[] job, String reason) {
		JsonObject json = new JsonObject();
		json.addProperty("id", job[0]);
		json.addProperty("name", job[1]);
		json.addProperty("at", Long.parseLong(job[2]));
		if (reason != null)
			json.addProperty("error", reason);
		return json;
	}

	/// The world ids: the folders under the worlds folder, oldest first.
	private List<String> ids() throws IOException {
		List<String> ids = new ArrayList<>();
		for (String name : WorldFiles.childDirs(WorldSwap.worldsDir(root)))
			if (ID.matcher(name).matches())
				ids.add(name);
		// Every comparison reads both profiles from disk. Worlds without a readable profile count
		// as created at 0, so they sort first.
		ids.sort((a, b) -> Long.compare(createdAt(a), createdAt(b)));
		return ids;
	}

	private long createdAt(String id) {
		Profile p = profile(id);
		return p == null ? 0 : p.createdAt();
	}

	private Map<String, String> settings(String id) {
		return WorldFiles.pick(
				WorldFiles.loadProperties(WorldSwap.worldDir(root, id).resolve("settings.properties")));
	}

	/// The folder names of the live server's worlds.
	private List<String> liveWorldNames() {
		List<String> names = new ArrayList<>();
		for (Path dir : WorldFiles.liveWorlds(root, adapter.worldDirs()))
			names.add(dir.getFileName().toString());
		return names;
	}

	/// What a job makes the world run on: platform, version, build and runtime (null for the
	/// server's own), or the error why it can't.
	private record Target(String platform, String mc, String build, String runtime, String error) {
		static Target refused(String why) {
			return new Target(null, null, null, null, why);
		}

		String label() {
			// Any platform other than Paper and NeoForge is labelled Fabric.
			String name = switch (platform) {
				case "paper" -> "Paper";
				case "neoforge" -> "NeoForge";
				default -> "Fabric";
			};
			return name + " " + mc;
		}
	}

	/// The target a request asks for; without one, the world's current platform and runtime.
	private Target target(String id, JsonObject settings) {
		String platform = str(settings, "platform");
		// The request keeps the world's current platform and runtime when it names no platform. It
		// does the same when it asks for "original" and the world already runs on the server's own
		// runtime.
		if (platform == null || "original".equals(platform) && runtimeOf(id) == null) {
			Profile profile = profile(id);
			return new Target(adapter.platformName(), adapter.mcVersion(),
					profile == null ? null : profile.build(), runtimeOf(id), null);
		}
		// "original" on a world with its own runtime means going back to the platform and version
		// the launch setup recorded. Without that record the request needs the launcher.
		if ("original".equals(platform)) {
			/// The server's own platform, as the launch setup recorded it.
			Properties setup = WorldFiles.loadProperties(root.resolve(".madsi/launch/setup.properties"));
			if (setup.getProperty("platform") == null || setup.getProperty("mc") == null)
				return Target.refused("needs_launcher");
			return new Target(setup.getProperty("platform"), setup.getProperty("mc"), null, null, null);
		}
		String mc = str(settings, "mc"), build = str(settings, "build");
		if (!Runtimes.valid(platform, mc, build))
			return Target.refused("bad_runtime");
		Target target = new Target(platform, mc, build, Runtimes.key(platform, mc, build), null);
		// A downloaded runtime that needs a newer Java than the host has is refused while the
		// launch setup reports a memory problem.
		if (target.runtime() != null && Runtimes.javaFor(target.mc()) > LaunchSetup.hostJava()
				&& LaunchSetup.memoryProblem() != null)
			return Target.refused("java_memory");
		return target;
	}

	private static String str(JsonObject json, String key) {
		return json != null && json.has(key) && json.get(key).isJsonPrimitive()
				? json.get(key).getAsString() : null;
	}

	private static long num(JsonObject json, String key) {
		try {
			// A missing key or a non-numeric value gives -1, which callers treat as invalid.
			return json != null && json.has(key) ? json.get(key).getAsLong() : -1;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/// The settings a new map starts with: the live server's, without the creation settings,
	/// named "world" and with an empty seed.
	private Map<String, String> newMapSettings() {
		Map<String, String> settings = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : WorldFiles.readSettings(root).entrySet())
			if (!CREATION.contains(e.getKey()))
				settings.put(e.getKey(), e.getValue());
		settings.put("level-name", "world");
		settings.put("level-seed", "");
		return settings;
	}

	/// Checks a request for a new world and starts the job that makes it; null when the job
	/// started, otherwise an error word.
	public String create(String id, String name, JsonObject source, JsonObject pack,
			Map<String, String> settings, JsonObject target) {
		if (id == null || !ID.matcher(id).matches() || Files.exists(WorldSwap.worldDir(root, id)))
			return "bad_request";
		if (!validName(name))
			return "bad_name";
		String active;
		try {
			active = ensureActive();
		} catch (IOException e) {
			return "io";
		}
		Target dest = target(active, target);
		if (dest.error() != null)
			return dest.error();
		String kind = Objects.requireNonNullElse(str(source, "from"), "");
		String fromId = str(source, "id");
		String packKind = Objects.requireNonNullElse(str(pack, "from"), "");
		String packId = str(pack, "id");
		boolean forced = source != null && source.has("forced") && source.get("forced").getAsBoolean();
		Map<String, String> mapSettings = new LinkedHashMap<>();
		long mapBytes = 0;
		switch (kind) {
			case "fresh" -> {
				mapSettings.putAll(newMapSettings());
				if (settings != null)
					for (Map.Entry<String, String> e : settings.entrySet()) {
						// A fresh world's request is refused when it names any key other than the
						// creation settings, gamemode and difficulty, or an invalid value.
						if (!CREATION.contains(e.getKey())
								&& !"gamemode".equals(e.getKey()) && !"difficulty".equals(e.getKey())
								|| !validSetting(e.getKey(), e.getValue()))
							return "bad_setting";
						mapSettings.put(e.getKey(), e.getValue().trim());
					}
			}
			case "world" -> {
				Profile from = profile(fromId);
				if (from == null)
					return "not_found";
				// A parked world with a replaces marker is waiting to take another's place, so it
				// can't be copied yet.
				if (!fromId.equals(active) && Files.exists(WorldSwap.worldDir(root, fromId).resolve(REPLACES)))
					return "pending";
				if (!dest.platform().equals(from.platform()) || !dest.mc().equals(from.mc()))
					return "other_version";
				mapSettings.putAll(fromId.equals(active) ? WorldFiles.readSettings(root) : settings(fromId));
				mapBytes += fromId.equals(active) ? liveSize() : parkedSize(fromId);
			}
			case "backup" -> {
				String refused = WorldStore.checkForNewWorld(root, fromId, dest.platform(), dest.mc());
				if (refused != null)
					return refused;
				mapSettings.putAll(WorldStore.backupSettings(root, fromId));
				mapBytes += WorldStore.backupBytes(root, fromId);
			}
			/// A world uploaded through the panel, sized by the request.
			case "upload" -> {
				long bytes = num(source, "size");
				if (!validTransfer(source) || bytes <= 0)
					return "bad_request";
				// Uploads over 10 GiB are refused before any transfer starts.
				if (bytes > 10 * GIB)
					return "too_big";
				mapSettings.putAll(newMapSettings());
				// newMapSettings sets an empty seed. An uploaded map already has its own, so the
				// key is dropped.
				mapSettings.remove("level-seed");
				// The zip and its unpacked files sit on disk together until the zip is deleted, so
				// the upload counts twice. roomFor doubles that again: a 2 GiB upload needs 8 GiB
				// plus the headroom.
				mapBytes += bytes * 2;
			}
			default -> {
				return "bad_request";
			}
		}
		switch (packKind) {
			case "none", "mrpack" -> {
			}
			case "world" -> {
				Profile p = profile(packId);
				if (p == null)
					return "not_found";
				if (!dest.platform().equals(p.platform()) || !dest.mc().equals(p.mc()))
					return "other_version";
			}
			case "backup" -> {
				// A backup's pack may only come with the map of that same backup.
				if (!"backup".equals(kind) || !Objects.equals(packId, fromId))
					return "bad_request";
				if (!WorldStore.hasPack(root, fromId))
					return "no_pack";
			}
			default -> {
				return "bad_request";
			}
		}
		// A modpack import needs its stage object and can't target Paper.
		if ("mrpack".equals(packKind) && (!pack.has("stage") || !pack.get("stage").isJsonObject()
				|| "paper".equals(dest.platform())))
			return "bad_request";
		boolean mayInstall = hooks.mayInstall();
		// Installing must be allowed for a modpack, a backup pack or a parked world's pack. The
		// live world's pack needs no permission.
		if (!mayInstall && ("mrpack".equals(packKind) || "backup".equals(packKind)
				|| "world".equals(packKind) && !packId.equals(active)))
			return "install_disabled";
		String noRoom = roomFor(mapBytes, dest);
		if (noRoom != null)
			return noRoom;
		boolean fresh = "fresh".equals(kind);
		/// The worlds and backup the job reads from.
		Set<String> sources = new LinkedHashSet<>();
		if ("world".equals(kind))
			sources.add(fromId);
		if ("world".equals(packKind))
			sources.add(packId);
		if ("backup".equals(kind))
			sources.add("backup:" + fromId);
		List<Path> inUse = new ArrayList<>();
		// Only the checks run here. Copying, downloads and the after step run on the worker
		// thread, and create returns as soon as it starts.
		return startJob(id, name.strip(), dest, sources, mayInstall, (dir, files) -> {
			if ("upload".equals(kind))
				receiveUpload(id, source, files, dest, forced);
			else
				copyMap(kind, fromId, active, files, false, inUse);
			// The pack goes into files/.madsi-pack after the map, the same folder settled and
			// copyMap skip.
			copyPackInto(packKind, packId, active, files.resolve(".madsi-pack"), inUse);
			WorldFiles.writeProperties(dir.resolve("settings.properties"), mapSettings);
			return new Profile(id, name.strip(), System.currentTimeMillis(), dest.platform(), dest.mc(),
					fresh, 0, dest.build(), dest.runtime());
		}, () -> {
			noteInUse(inUse, name.strip());
			if (!"mrpack".equals(packKind))
				return;
			jobStep = "Starting the modpack's download";
			String staged = hooks.stagePack(pack.getAsJsonObject("stage"),
					WorldSwap.worldDir(root, id).resolve("files").resolve(".madsi-pack"));
			if (staged != null) {
				// This runs after the world folder was moved into place. The world stays, and the
				// exception only records jobFailed and its reason.
				String reason = switch (staged) {
					case "busy" -> "another modpack is being imported, so add this one on the world's page once that's done";
					case "pending" -> "a modpack for the live server is waiting for the restart";
					default -> staged;
				};
				throw new IOException("the world is made, but its modpack didn't start: " + reason);
			}
		});
	}

	/// Whether the running job reads from the given backup.
	public boolean usesBackup(String id) {
		return jobSources.contains("backup:" + id);
	}

	/// Whether the running job makes or reads from the given world.
	public boolean inJob(String id) {
		String[] running = job.get();
		return jobSources.contains(id) || running != null && id.equals(running[0]);
	}

	private static boolean validTransfer(JsonObject request) {
		String transfer = str(request, "transferId"), token = str(request, "token");
		return transfer != null && ID.matcher(transfer).matches()
				&& token != null && token.matches("[0-9a-f]{64}");
	}

	/// Null when the disk has room for a job bringing the given bytes, otherwise an error word:
	/// twice the bytes, the headroom, and a runtime still to download.
	private String roomFor(long bytes, Target target) {
		boolean fetching = target.runtime() != null && !Runtimes.ready(root, target.runtime());
		try {
			long free = Files.getFileStore(root).getUsableSpace();
			// Example: 3 GiB of map with a runtime still to fetch needs 6 GiB + 512 MiB + 1 GiB =
			// 7.5 GiB usable.
			return free >= 2 * bytes + HEADROOM + (fetching ? RUNTIME_BYTES : 0) ? null : "disk_full";
		} catch (IOException e) {
			return "io";
		}
	}

	/// Downloads an uploaded world, unpacks it into files and checks it can be opened on the
	/// target version.
	private void receiveUpload(String id, JsonObject request, Path files, Target target,
			boolean forced) throws Exception {
		long size = num(request, "size");
		// Uploads sit under .madsi/uploads, which the constructor clears, so a zip left by a
		// restart is removed at the next start.
		Path holder = root.resolve(".madsi").resolve("uploads").resolve(id + ".zip");
		try {
			WorldUpload.receive(
					hooks.gateway().resolve("/transfer/" + str(request, "transferId")),
					str(request, "token"),
					size, holder,
					done -> jobStep = "Receiving the world: " + mb(done) + " of " + mb(size));
			jobStep = "Unpacking the world";
			List<String> entries = WorldUpload.extract(holder, files);
			int version = LevelDat.dataVersion(files.resolve("world"));
			// The save's version is checked before any layout change, so a refused upload is never
			// rewritten.
			String blocked = LevelDat.check(version, target.mc(), forced);
			if (blocked != null)
				throw new IOException(tooNew(blocked, version, target));
			/// Separate nether and end folders mean a Paper layout.
			WorldFiles.adaptLayout(files, "world",
					entries.contains("world_nether") || entries.contains("world_the_end") ? "paper" : "fabric",
					target.platform(), version);
			dropMarkers(files, WorldFiles.childDirs(files));
		} finally {
			Files.deleteIfExists(holder);
		}
	}

	/// A byte count in megabytes, or gigabytes from one on.
	private static String mb(long bytes) {
		// Example: 1,610,612,736 bytes gives "1.5 GB", and 1,500,000 bytes gives "1 MB", since
		// division below a GiB is whole megabytes.
		return bytes >= GIB
				? String.format(Locale.ROOT, "%.1f GB", bytes / (double) GIB)
				: (bytes / (1024 * 1024)) + " MB";
	}

	/// Why a world saved by a newer version can't be opened, in words.
	private static String tooNew(String why, int version, Target target) {
		String labeled = LevelDat.versionFor(version);
		String savedBy = labeled == null ? "a newer Minecraft"
				: "Minecraft " + labeled + " or newer";
		return "other_format".equals(why)
				? "the world was saved by " + savedBy + ", and Minecraft " + target.mc()
						+ " can't open that save format"
				: "the world was saved by " + savedBy + ", newer than " + target.mc()
						+ "; opening it on an older version needs a forced downgrade";
	}

	/// Removes the world id markers from the given folders, so a copy isn't taken for its source.
	private static void dropMarkers(Path saves, List<String> folders) throws IOException {
		for (String folder : folders) {
			if (folder.equals(".madsi-pack"))
				continue;
			// Markers are only looked for up to four levels below each folder.
			try (Stream<Path> walk = Files.walk(saves.resolve(folder), 4)) {
				for (Path marker : walk.filter(p -> p.getFileName().toString().equals(MARKER)).toList())
					Files.delete(marker);
			}
		}
	}

	/// Undoes a pending replacement: a copy holding nothing but its pack is deleted, otherwise it
	/// stays as a world of its own.
	private void dropReplacement(String copyId, boolean fromJob) throws IOException {
		Path worldFiles = WorldSwap.worldDir(root, copyId).resolve("files");
		List<String> folders = new ArrayList<>(WorldFiles.childDirs(worldFiles));
		folders.remove(".madsi-pack");
		// A copy holding only its pack has nothing of its own, so the whole world and possibly its
		// runtime go. Otherwise it stays as a separate world without markers and without the
		// replaces file.
		if (folders.isEmpty()) {
			String runtime = runtimeOf(copyId);
			WorldFiles.deleteTree(WorldSwap.worldDir(root, copyId));
			sizes.remove(copyId);
			dropIfUnused(runtime, fromJob);
			return;
		}
		dropMarkers(worldFiles, folders);
		Files.deleteIfExists(WorldSwap.worldDir(root, copyId).resolve(REPLACES));
	}

	/// The running job as {id, name, start time}, null when none runs.
	private final AtomicReference<String[]> job = new AtomicReference<>();
	/// What the running job is doing, shown beside it in the panel.
	private volatile String jobStep;
	/// The last failed job as {id, name, time, error}.
	private volatile String[] jobFailed;
	/// The worlds and backups the running job reads from.
	private volatile Set<String> jobSources = Set.of();

	/// Takes the job slot and runs the job on its own thread; null when it started, otherwise an
	/// error word.
	private String startJob(String id, String name, Target target, Set<String> sources,
			boolean mayInstall, JobBody body, AfterJob after) {
		synchronized (this) {
			// Backup sources carry a "backup:" prefix and never match ID, so they are skipped
			// here. A world source is refused only when it has no readable profile.
			for (String source : sources) {
				if (!ID.matcher(source).matches() || profile(source) != null)
					continue;
				return "not_found";
			}
			// Only one job runs at a time. The slot holds {id, name, start millis} and is freed
			// only in the worker's finally block, so a second request gets "busy" until then.
			if (!job.compareAndSet(null, new String[] { id, name, Long.toString(System.currentTimeMillis()) }))
				return "busy";
			// The sources are set before the pack check, under the same lock. When any source's
			// pack is being written, both the sources and the slot are reset before "pending" is
			// returned.
			jobSources = Set.copyOf(sources);
			if (sources.stream().anyMatch(hooks::packWriting)) {
				jobSources = Set.of();
				job.set(null);
				return "pending";
			}
		}
		jobFailed = null;
		jobStep = null;
		jobNote = null;
		Thread worker = new Thread(() -> {
			Path part = WorldSwap.worldsDir(root).resolve(id + ".part");
			try {
				jobStep = "Copying files";
				if (Files.exists(part, LinkOption.NOFOLLOW_LINKS))
					WorldFiles.deleteTree(part);
				Path files = part.resolve("files");
				Files.createDirectories(files);
				Profile profile = body.run(part, files);
				if (target.runtime() != null && !Runtimes.ready(root, target.runtime()))
					Runtimes.install(root, target.platform(), target.mc(), target.build(),
							userAgent, step -> jobStep = step);
				jobStep = "Adding what Madsi needs";
				String outcome = packJars(files.resolve(".madsi-pack"),
						target.platform(), target.mc(), mayInstall);
				if ("no_madsi_build".equals(outcome))
					throw new IOException("Madsi has no build for " + target.label() + " yet");
				else if ("install_disabled".equals(outcome))
					jobNote = "Installing mods is switched off, so Madsi or Fabric API wasn't downloaded; turn it on before you switch to "
							+ name + ".";
				else if (outcome != null)
					jobNote = "Madsi or Fabric API didn't download yet; Madsi tries again when you switch to " + name
							+ ".";
				if (target.runtime() != null)
					Files.writeString(part.resolve(RUNTIME),
							"runtime=" + target.runtime() + "\n");
				Files.writeString(part.resolve(PROFILE),
						GSON.toJson(profile), StandardCharsets.UTF_8);
				/// The rename makes the world appear in the list.
				Files.move(part, WorldSwap.worldDir(root, id));
				MadsiCore.LOGGER.info("[Madsi] World {} is ready in .madsi/worlds/{}", name, id);
				if (after != null)
					after.run();
			} catch (Exception e) {
				MadsiCore.LOGGER.error("[Madsi] Making world {} failed: {}", name, e.getMessage());
				try {
					WorldFiles.deleteTree(part);
				} catch (IOException ignored) {
				}
				// The slot still holds this job here, because the finally block clears it only
				// after this catch.
				String[] finishing = job.get();
				jobFailed = new String[] { finishing[0], finishing[1],
						Long.toString(System.currentTimeMillis()),
						e.getMessage() == null ? e.toString() : e.getMessage() };
			} finally {
				jobStep = null;
				jobSources = Set.of();
				job.set(null);
			}
		}, "Madsi-NewWorld");
		worker.setDaemon(true);
		worker.start();
		return null;
	}

	private interface JobBody {
		Profile run(Path dir, Path files) throws Exception;
	}

	private interface AfterJob {
		void run() throws Exception;
	}

	private long liveSize() {
		long bytes = 0;
		Path container = WorldFiles.container(root);
		for (String level : liveWorldNames())
			bytes += WorldFiles.treeSize(container.resolve(level));
		return bytes;
	}

	/// Copies a world's or backup's map folders into files and returns their names.
	private List<String> copyMap(String kind, String fromId,
			String activeId, Path files, boolean keepMarkers, List<Path> inUse) throws IOException {
		List<String> folders = new ArrayList<>();
		switch (kind) {
			case "world" -> {
				if (fromId.equals(activeId)) {
					/// The live world is copied with saving paused.
					WorldFiles.SAVE_LOCK.lock();
					// held starts true so that save-on is still sent when quiesce throws; it turns
					// false only when quiesce returns false, and then saving is left as it was.
					boolean held = true;
					try {
						held = WorldFiles.quiesce(console);
						Path live = WorldFiles.container(root);
						for (String w : liveWorldNames()) {
							// The copy stops when the server begins stopping. Files the server
							// holds open are listed in inUse and left out.
							WorldFiles.copyTree(live.resolve(w), files.resolve(w), () -> stopping, inUse);
							folders.add(w);
						}
					} finally {
						if (held)
							console.apply("save-on");
						WorldFiles.SAVE_LOCK.unlock();
					}
				} else {
					Path parked = WorldSwap.worldDir(root, fromId).resolve("files");
					for (String w : WorldFiles.childDirs(parked)) {
						if (w.equals(".madsi-pack"))
							continue;
						WorldFiles.copyTree(parked.resolve(w), files.resolve(w));
						folders.add(w);
					}
				}
			}
			case "backup" -> folders.addAll(WorldStore.extractWorlds(root, fromId, files));
			default -> {
			}
		}
		// A copy made for a live change keeps the id markers, since it takes over its source's id.
		// Every other copy loses them.
		if (!keepMarkers)
			dropMarkers(files, folders);
		// A copied session.lock is removed from each map folder.
		for (String w : folders)
			Files.deleteIfExists(files.resolve(w).resolve("session.lock"));
		return folders;
	}

	/// Copies the chosen world's or backup's pack into packDir.
	private void copyPackInto(String kind, String fromId, String activeId,
			Path packDir, List<Path> inUse) throws IOException {
		switch (kind) {
			case "world" -> {
				if (fromId.equals(activeId))
					WorldFiles.copyPack(WorldFiles.packDirs(adapter.platformName()), root, packDir, true, inUse);
				else {
					Path parked = WorldSwap.worldDir(root, fromId).resolve("files").resolve(".madsi-pack");
					if (Files.isDirectory(parked, LinkOption.NOFOLLOW_LINKS))
						WorldFiles.copyTree(parked, packDir);
				}
			}
			case "backup" -> WorldStore.extractPack(root, fromId, packDir);
			default -> {
			}
		}
	}

	/// Logs and notes the files left out because the live server had them in use.
	private void noteInUse(List<Path> inUse, String name) {
		if (inUse.isEmpty())
			return;
		List<String> names = inUse.stream().map(p -> WorldFiles.relative(root, p)).toList();
		MadsiCore.LOGGER.warn("[Madsi] Left out of {}, as they were in use: {}", name, names);
		String held = "These were in use on the live server, so " + name + " is without them: "
				+ String.join(", ", names);
		jobNote = jobNote == null ? held : jobNote + " " + held;
	}

	/// The folder of a world's main level.
	private Path saveOf(String id, String activeId) {
		String level = (id.equals(activeId) ? WorldFiles.readSettings(root) : settings(id))
				.getOrDefault("level-name", "world");
		return id.equals(activeId) ? WorldFiles.container(root).resolve(level)
				: WorldSwap.worldDir(root, id).resolve("files").resolve(level);
	}

	/// Starts a job copying a world to another platform or version, with the chosen jars kept and
	/// downloads added. With live set the copy then replaces the original; for the active world
	/// that happens through a queued switch.
	public String change(String id, String name, String bornFrom, JsonObject target,
			boolean live, boolean forced, List<String[]> download, List<String> paths) {
		if (id == null || !ID.matcher(id).matches() || Files.exists(WorldSwap.worldDir(root, id)))
			return "bad_request";
		if (!validName(name))
			return "bad_name";
		Profile from = profile(bornFrom);
		if (from == null)
			return "not_found";
		String active;
		try {
			active = ensureActive();
		} catch (IOException e) {
			return "io";
		}
		Target dest = target(active, target);
		if (dest.error() != null)
			return dest.error();
		// A change to the platform, version and runtime the world already has is refused.
		if (dest.platform().equals(from.platform())
				&& dest.mc().equals(from.mc()) && Objects.equals(dest.runtime(), runtimeOf(bornFrom)))
			return "same_runtime";
		boolean liveMapped = bornFrom.equals(active);
		Path sourceLevel = saveOf(bornFrom, active);
		int version = LevelDat.dataVersion(sourceLevel);
		String blocked = LevelDat.check(version, dest.mc(), forced);
		if (blocked != null)
			return blocked;
		Properties journal = WorldSwap.journal(root);
		String[] held = job.get();
		// The world can't change while it is part of a queued switch, is being made by the running
		// job, or has its pack being written.
		if (journal != null && (bornFrom.equals(journal.getProperty("from"))
				|| bornFrom.equals(journal.getProperty("to")))
				|| held != null && bornFrom.equals(held[0])
				|| hooks.packWriting(bornFrom))
			return "pending";
		if (live && liveMapped) {
			if (journal != null || WorldStore.hasPending(root))
				return "pending";
			if (!LaunchSetup.willLaunch(root))
				return "needs_launcher";
			else if (LaunchSetup.launcherBehind(root))
				return "launcher_outdated";
		}
		boolean samePlatform = dest.platform().equals(from.platform());
		/// Jars carry over unless the change is to or from Paper.
		boolean sameFamily = samePlatform
				|| !"paper".equals(dest.platform()) && !"paper".equals(from.platform());
		String subfolder = "paper".equals(dest.platform()) ? "plugins" : "mods";
		Path packRoot = liveMapped ? root : WorldSwap.worldDir(root, bornFrom).resolve("files").resolve(".madsi-pack");
		Path srcSubFolder = packRoot.resolve("paper".equals(from.platform()) ? "plugins" : "mods");
		Set<String> keepJars = new LinkedHashSet<>();
		for (String wanted : paths) {
			Path listed = WorldFiles.directChild(srcSubFolder, wanted);
			// Only names that resolve to a direct child of the source's jar folder, end in .jar
			// and are regular files, not links, are kept. Other names are skipped without error.
			if (sameFamily && listed != null && wanted.endsWith(".jar")
					&& Files.isRegularFile(listed, LinkOption.NOFOLLOW_LINKS))
				keepJars.add(wanted);
		}
		boolean mayInstall = hooks.mayInstall();
		if (!mayInstall && (!liveMapped && !keepJars.isEmpty() || !download.isEmpty()))
			return "install_disabled";
		/// Downloads as {url, jar name, sha512}.
		List<String[]> installs = new ArrayList<>();
		for (String[] pick : download) {
			String jar = ModInstaller.addableJarName(pick[1]);
			// Any download is refused when jars can't carry over, its name isn't addable, its URL
			// isn't allowed, or its hash isn't 128 lowercase hex digits, the length of SHA-512 in
			// hex.
			if (!sameFamily || jar == null || !JarDownload.allowedUrl(pick[0])
					|| !pick[2].matches("[0-9a-f]{128}"))
				return "bad_request";
			installs.add(new String[] { pick[0], jar, pick[2] });
		}
		String noRoom = roomFor(liveMapped ? liveSize() : parkedSize(bornFrom), dest);
		if (noRoom != null)
			return noRoom;
		Map<String, String> mapSettings = liveMapped ? WorldFiles.readSettings(root) : settings(bornFrom);
		String targetLabel = dest.label();
		List<String> installFailed = new ArrayList<>();
		/// A live change of the active world leaves its map and data to the switch at the stop.
		boolean waiting = live && liveMapped;
		List<String> shared = new ArrayList<>();
		if (sameFamily) {
			for (String folder : WorldFiles.packDirs(from.platform())) {
				if (folder.equals("mods") || folder.equals("plugins"))
					continue;
				if (WorldFiles.packDirs(dest.platform()).contains(folder))
					shared.add(folder);
			}
			// Between two Paper worlds the whole plugins folder is copied with the other shared
			// folders.
			if (samePlatform && "paper".equals(dest.platform()))
				shared.add("plugins");
		}
		List<Path> inUse = new ArrayList<>();
		return startJob(id, name.strip(), dest, Set.of(bornFrom), mayInstall, (dir, files) -> {
			// A waiting change copies no map or other shared folders here; the switch moves them
			// at the stop.
			List<String> folders = waiting ? List.of()
					: copyMap("world", bornFrom, active, files, live, inUse);
			if (!waiting)
				WorldFiles.adaptLayout(files, sourceLevel.getFileName().toString(),
						from.platform(), dest.platform(), version);
			Path newPack = files.resolve(".madsi-pack");
			if (!waiting)
				WorldFiles.copyPack(shared, packRoot, newPack, false, liveMapped ? inUse : null);
			if (sameFamily) {
				Files.createDirectories(newPack.resolve(subfolder));
				for (String wanted : keepJars) {
					Path to = newPack.resolve(subfolder).resolve(wanted);
					if (!Files.exists(to, LinkOption.NOFOLLOW_LINKS))
						Files.copy(srcSubFolder.resolve(wanted), to);
				}
				int number = 0;
				for (String[] pick : installs) {
					number++;
					jobStep = "Downloading mods: " + number + " of " + installs.size();
					// A download is skipped when a kept jar already has its file name.
					if (Files.exists(newPack.resolve(subfolder).resolve(pick[1])))
						continue;
					if (ModInstaller.addTo(newPack.resolve(subfolder),
							pick[0], pick[1], pick[2], userAgent, null).error() != null)
						installFailed.add(pick[1]);
				}
			}
			WorldFiles.writeProperties(dir.resolve("settings.properties"), mapSettings);
			if (waiting)
				Files.writeString(dir.resolve(REPLACES), bornFrom);
			if (waiting)
				MadsiCore.LOGGER.info(
						"[Madsi] {}'s jars copied to {}; its map and data follow at the stop",
						from.name(), targetLabel);
			else
				MadsiCore.LOGGER.info("[Madsi] {} copied to {} ({} of its folders)",
						from.name(), targetLabel, folders.size());
			// A live change names the copy after its source and target, such as "Survival (Fabric
			// 1.21)". replaceWith later gives it the old world's name.
			return new Profile(id, live ? from.name() + " (" + targetLabel + ")" : name.strip(),
					System.currentTimeMillis(), dest.platform(), dest.mc(), false, 0,
					dest.build(), dest.runtime());
		}, () -> {
			if (!installFailed.isEmpty())
				jobNote = "These didn't download, so " + name.strip() + " is without them: "
						+ String.join(", ", installFailed);
			noteInUse(inUse, name.strip());
			if (!live)
				return;
			if (liveMapped) {
				List<String> addArgs = new ArrayList<>(List.of(sourceLevel.getFileName().toString(),
						from.platform(), dest.platform()));
				addArgs.addAll(shared);
				// The switch carries the live level's folder name, the old and new platform, then
				// the pack folders both platforms share.
				String switchError = queueSwitch(id, addArgs.toArray(new String[0]), mayInstall);
				if (switchError != null) {
					// The copy is dropped from inside the job, so its runtime may be removed even
					// though the slot is still taken.
					dropReplacement(id, true);
					throw new IOException("the switch to the new version couldn't be queued (" + switchError + ")");
				}
			} else
				replaceWith(bornFrom, id, true);
		});
	}

	/// Lets the copy newId take the place of oldId: the old world is kept as a backup, and the
	/// copy takes over its id, name and creation time.
	private void replaceWith(String oldId, String newId, boolean fromJob) throws IOException {
		Profile oldProfile = profile(oldId);
		Profile newProfile = profile(newId);
		if (oldProfile == null || newProfile == null)
			return;
		Properties pending = WorldSwap.journal(root);
		if (pending != null
				&& (oldId.equals(pending.getProperty("from")) || oldId.equals(pending.getProperty("to"))))
			throw new IOException("the copy is made, but a switch involving " + oldProfile.name()
					+ " is waiting, so it wasn't replaced");
		Path replaces = WorldSwap.worldDir(root, newId).resolve(REPLACES);
		// A copy made by a waiting live change already holds a marker with just the old id. Any
		// other copy gets the old id plus a PARKED line, which makes finishReplace treat it as due
		// even though it never became active.
		if (!Files.exists(replaces))
			Files.writeString(replaces, oldId + "\n" + PARKED);
		if (Files.isDirectory(WorldSwap.worldDir(root, oldId).resolve("files"),
				LinkOption.NOFOLLOW_LINKS))
			WorldStore.keepAsBackup(root, oldId, "Before "
					+ new Target(newProfile.platform(), newProfile.mc(), null, null, null).label(),
					oldProfile.platform(), oldProfile.mc());
		if (!Objects.equals(oldProfile.platform(), newProfile.platform())
				|| !Objects.equals(oldProfile.mc(), newProfile.mc()))
			ModLifecycle.forgetWorld(root, oldId);
		save(new Profile(newId, oldProfile.name(), oldProfile.createdAt(), newProfile.platform(),
				newProfile.mc(), newProfile.fresh(), newProfile.lastActiveAt(),
				newProfile.build(), newProfile.runtime()));
		// The old world's runtime is read before the takeover. It is dropped afterwards only if no
		// remaining world names it.
		String formerRuntime = runtimeOf(oldId);
		WorldSwap.takeOver(root, newId, oldId);
		Files.deleteIfExists(WorldSwap.worldDir(root, oldId).resolve(REPLACES));
		sizes.remove(oldId);
		sizes.remove(newId);
		dropIfUnused(formerRuntime, fromJob);
	}

	/// Completes the replacements left pending: a copy that became active or was parked takes its
	/// original's place; one whose switch didn't happen is dropped.
	public void finishReplace() {
		String activeId = WorldSwap.activeId(root);
		try {
			for (String id : ids()) {
				Path marker = WorldSwap.worldDir(root, id).resolve(REPLACES);
				if (!Files.exists(marker))
					continue;
				List<String> lines = Files.readAllLines(marker);
				// The marker's first line is the id of the world this copy replaces. An empty file
				// gives "", which fails the ID check below and only removes the marker.
				String oldId = lines.isEmpty() ? "" : lines.get(0).trim();
				Properties work = WorldSwap.journal(root);
				// A marked copy is due once it is the active world or its marker says PARKED. One
				// that is neither and isn't the queued target has lost its switch, so it is
				// dropped.
				boolean due = id.equals(activeId) || lines.contains(PARKED);
				/// A switch to the copy that is still queued.
				if (!due && work != null && id.equals(work.getProperty("to")))
					continue;
				if (!due) {
					dropReplacement(id, false);
					continue;
				}
				// The old world must be a real, different, parked world with a profile before it
				// is replaced. Any other marker is just deleted.
				if (ID.matcher(oldId).matches() && !oldId.equals(id) && !oldId.equals(activeId)
						&& profile(oldId) != null) {
					replaceWith(oldId, id, false);
					MadsiCore.LOGGER.info("[Madsi] The copy took the old world's place (a backup was kept)");
				} else
					Files.deleteIfExists(marker);
			}
		} catch (IOException e) {
			MadsiCore.LOGGER.warn("[Madsi] Couldn't finish replacing a world: {}", e.getMessage());
		}
	}

	public String rename(String id, String name) {
		Profile current = profile(id);
		if (current == null)
			return "not_found";
		if (!validName(name))
			return "bad_name";
		try {
			// The stored name is stripped; the check above allows surrounding spaces.
			save(current.renamed(name.strip()));
			return null;
		} catch (IOException e) {
			return "io";
		}
	}

	/// Deletes a parked world that no switch or job involves.
	public String delete(String id) {
		if (profile(id) == null)
			return "not_found";
		Properties work = WorldSwap.journal(root);
		String[] held = job.get();
		// Any involvement is reported as "active": the active world, either end of a queued
		// switch, the world being made, or one whose pack is being written.
		if (id.equals(WorldSwap.activeId(root))
				|| (work != null && (id.equals(work.getProperty("to"))
						|| id.equals(work.getProperty("from"))))
				|| held != null && id.equals(held[0])
				|| hooks.packWriting(id))
			return "active";
		if (jobSources.contains(id))
			return "in_use";
		String formerRuntime = runtimeOf(id);
		try {
			WorldFiles.deleteTree(WorldSwap.worldDir(root, id));
			sizes.remove(id);
			dropIfUnused(formerRuntime, false);
			return null;
		} catch (IOException e) {
			return "io";
		}
	}

	/// Removes a runtime no world uses any more; while a job runs only when called from it.
	private void dropIfUnused(String runtime, boolean fromJob) throws IOException {
		// While another job runs, a runtime is kept, since that job may be installing or about to
		// use it. The job's own calls pass fromJob to get past this.
		if (runtime == null || !fromJob && job.get() != null)
			return;
		for (String id : ids())
			if (runtime.equals(runtimeOf(id)))
				return;
		Runtimes.remove(root, runtime);
	}

	/// Changes a world's settings: the active world's in server.properties, a parked one's in its
	/// own file. Creation settings only change on a fresh parked world.
	public String setSettings(String id, Map<String, String> changes) {
		Profile profile;
		try {
			profile = settled(profile(id));
		} catch (IOException e) {
			return "io";
		}
		if (profile == null)
			return "not_found";
		if (changes == null || changes.isEmpty())
			return "bad_request";
		boolean live = id.equals(WorldSwap.activeId(root));
		for (Map.Entry<String, String> entry : changes.entrySet()) {
			if (!validSetting(entry.getKey(), entry.getValue()))
				return "bad_setting";
			// Creation settings only change on a parked world that is still fresh. The active
			// world, or one that has been played, answers "played".
			if (CREATION.contains(entry.getKey()) && (live || !profile.fresh()))
				return "played";
		}
		try {
			if (live)
				WorldFiles.setProperties(root.resolve("server.properties"), changes);
			else {
				Map<String, String> full = settings(id);
				// The parked world's settings file is rewritten whole, with the changes merged
				// over its current values.
				full.putAll(changes);
				WorldFiles.writeProperties(WorldSwap.worldDir(root, id).resolve("settings.properties"), full);
			}
			return null;
		} catch (IOException e) {
			return "io";
		}
	}

	/// Queues a switch to the given world for the next stop; null when queued, otherwise an
	/// error word.
	public String queueSwitch(String id) {
		return queueSwitch(id, null, hooks.mayInstall());
	}

	private String queueSwitch(String id, String[] passengers, boolean mayInstall) {
		Profile profile = profile(id);
		if (profile == null)
			return "not_found";
		String activeId;
		try {
			activeId = ensureActive();
		} catch (IOException e) {
			return "io";
		}
		if (id.equals(activeId))
			return "active";
		String runtime = runtimeOf(id);
		if (!LaunchSetup.willLaunch(root)) {
			// Without the launcher, a switch between different runtimes can't be made at all. On
			// Windows, even a switch on the same runtime needs it.
			if (!Objects.equals(runtime, runtimeOf(activeId)))
				return "needs_launcher";
			else if (Launcher.WINDOWS)
				return "needs_launcher_windows";
		}
		if (runtime != null && !Runtimes.ready(root, runtime))
			return "no_runtime";
		if (Launcher.runScriptBlocks(root, id))
			return "run_script_edited";
		String[] startedJob = job.get();
		// Only a panel request passes null passengers. The copy made by a live change is still the
		// running job when its after step queues the switch, so that call must not be turned away
		// here.
		if (passengers == null && startedJob != null && id.equals(startedJob[0]))
			return "pending";
		if (jobSources.contains(id) || hooks.packWriting(id) || swapWaits())
			return "pending";
		List<String> liveWorlds = liveWorldNames();
		if (liveWorlds.isEmpty())
			return "no_world";
		Set<String> subFolders = new LinkedHashSet<>(WorldFiles.packDirs(adapter.platformName()));
		subFolders.addAll(WorldFiles.packDirs(profile.platform()));
		boolean packChanged = !adapter.platformName().equals(profile.platform())
				|| !adapter.mcVersion().equals(profile.mc());
		// packJars may download jars, so it runs before the PACK_SWAP lock is taken. swapWaits is
		// checked again under the lock because a switch, restore or pack change may have been
		// queued meanwhile.
		String packBlocked = packJars(WorldSwap.worldDir(root, id).resolve("files")
				.resolve(".madsi-pack"), profile.platform(), profile.mc(), mayInstall);
		if (packBlocked != null)
			return packBlocked;
		synchronized (WorldStore.PACK_SWAP) {
			if (swapWaits())
				return "pending";
			try {
				WorldSwap.queue(root, activeId, id, liveWorlds,
						new ArrayList<>(subFolders), packChanged,
						WorldFiles.relative(root, WorldFiles.container(root)),
						WorldFiles.relative(root, "paper".equals(profile.platform())
								? WorldFiles.paperContainer(root) : root),
						passengers);
				// A world being switched in stops being parked, so its cached size is dropped.
				sizes.remove(id);
				return null;
			} catch (IOException e) {
				return "io";
			}
		}
	}

	/// Whether a switch, a pending backup restore or a pack change is already waiting.
	private boolean swapWaits() {
		return WorldSwap.journal(root) != null || WorldStore.hasPending(root)
				|| hooks.livePack()
				|| Files.exists(root.resolve(".madsi").resolve("pack").resolve("plan.json"));
	}

	/// Puts Madsi, and on Fabric the Fabric API, into a pack that runs on another platform or
	/// version; null when it's there, otherwise an error word.
	private String packJars(Path pack, String platform, String mc, boolean mayInstall) {
		Path subFolder = pack.resolve("paper".equals(platform) ? "plugins" : "mods");
		boolean sameRuntime = adapter.platformName().equals(platform)
				&& adapter.mcVersion().equals(mc);
		if (!sameRuntime && !hasMadsi(subFolder)) {
			if (!mayInstall)
				return "install_disabled";
			String madsiBlocked = Runtimes.madsiJar(subFolder, mc, platform, userAgent);
			if (madsiBlocked != null)
				return madsiBlocked;
		}
		/// On the same runtime the live server's Fabric API is copied rather than downloaded.
		if ("fabric".equals(platform) && modWithId(subFolder, "fabric-api") == null) {
			Path liveApi = sameRuntime ? modWithId(root.resolve("mods"), "fabric-api") : null;
			try {
				if (liveApi == null)
					return (mayInstall ? Runtimes.fabricApi(subFolder, mc, userAgent) : "install_disabled");
				Files.createDirectories(subFolder);
				Files.copy(liveApi, subFolder.resolve(liveApi.getFileName()));
			} catch (IOException e) {
				return "io";
			}
		}
		return null;
	}

	/// The jar in a folder whose mod has the given id, or null.
	private static Path modWithId(Path jars, String id) {
		if (!Files.isDirectory(jars, LinkOption.NOFOLLOW_LINKS))
			return null;
		try (Stream<Path> group = Files.list(jars)) {
			return group.filter(p -> p.getFileName().toString().endsWith(".jar"))
					.filter(p -> id.equals(ModLifecycle.metadata(p)[0])).findFirst().orElse(null);
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean hasMadsi(Path jars) {
		if (!Files.isDirectory(jars, LinkOption.NOFOLLOW_LINKS))
			return false;
		try (Stream<Path> j = Files.list(jars)) {
			return j.anyMatch(p -> p.getFileName().toString().endsWith(".jar")
					&& WorldFiles.isMadsi(p));
		} catch (IOException e) {
			return false;
		}
	}

	/// Cancels the queued switch, and drops the copy that was to replace a world through it.
	public synchronized String cancelSwitch() {
		try {
			Properties work = WorldSwap.journal(root);
			String arriving = work == null ? null : work.getProperty("to");
			boolean replacing = arriving != null && ID.matcher(arriving).matches()
					&& Files.exists(WorldSwap.worldDir(root, arriving).resolve(REPLACES));
			// A copy that the running job reads from can't be dropped, so the switch is left
			// queued.
			if (replacing && jobSources.contains(arriving))
				return "in_use";
			WorldSwap.cancel(root);
			if (replacing)
				dropReplacement(arriving, false);
			return null;
		} catch (IOException e) {
			// Any failure while cancelling is reported as "pending", not "io".
			return "pending";
		}
	}

	private List<String> ignoreLines() {
		try {
			// ISO-8859-1 maps every byte to a character, so reading never fails on bytes that
			// aren't valid text, and writing back gives the same bytes.
			return Files.readAllLines(root.resolve(PTEROIGNORE), StandardCharsets.ISO_8859_1).stream()
					.map(String::strip).toList();
		} catch (IOException e) {
			return List.of();
		}
	}

	/// Sets whether the host's .pteroignore leaves out the backups and the worlds, keeping its
	/// other lines.
	public String hostIgnore(boolean backups, boolean worlds) {
		Path ignore = root.resolve(PTEROIGNORE);
		try {
			List<String> lines = new ArrayList<>();
			if (Files.exists(ignore))
				try (Stream<String> scan = Files.lines(ignore, StandardCharsets.ISO_8859_1)) {
					// Existing copies of both lines are removed first, so toggling never
					// duplicates them. Every other line keeps its place.
					scan.filter(l -> !l.strip().equals(IGNORE_BACKUPS) && !l.strip().equals(IGNORE_WORLDS))
							.forEach(lines::add);
				}
			if (backups)
				lines.add(IGNORE_BACKUPS);
			if (worlds)
				lines.add(IGNORE_WORLDS);
			StringBuilder out = new StringBuilder();
			for (String line : lines)
				out.append(line).append(System.lineSeparator());
			FileReplace.write(ignore, out.toString().getBytes(StandardCharsets.ISO_8859_1));
			return null;
		} catch (IOException e) {
			return "io";
		}
	}
}
