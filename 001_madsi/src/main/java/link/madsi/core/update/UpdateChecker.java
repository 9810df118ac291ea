package link.madsi.core.update;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import link.madsi.core.MadsiConfig;
import link.madsi.core.MadsiCore;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.platform.PlayerRef;
import link.madsi.core.util.JarHasher;

/**
 * Finds the newest published Madsi build (and Modrinth files such as Fabric
 * API), tells the people allowed to hear about it, and installs it when asked
 * or when auto-update is on.
 *
 * <p>Both sources answer with Modrinth's version list: an array of
 * {@code {version_number, version_type, loaders, game_versions, files:[{url,
 * filename, primary, hashes:{sha512}}]}}. Madsi's own builds are listed at
 * {@link #MADSI_BUILDS} on madsi.link, other projects at the Modrinth API.
 */
public final class UpdateChecker {

    /** Madsi's own build list; takes {@code loader} and {@code mc} query parameters. Tests point
     *  this and {@link #MODRINTH_VERSIONS} at a stand-in's port. */
    static String MADSI_BUILDS = "https://madsi.link/api/builds";

    /** Modrinth's version list of a project; {@code %s} is the slug. */
    static String MODRINTH_VERSIONS = "https://api.modrinth.com/v2/project/%s/version";

    /** Time between two periodic checks, and before the first. */
    private static final long PERIOD_MINUTES = 6 * 60;
    private static final long FIRST_DELAY_MINUTES = 2;

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "madsi-update-check");
        t.setDaemon(true);
        return t;
    });

    /** The running periodic schedule, replaced at each start. */
    private static ScheduledFuture<?> periodic;

    private UpdateChecker() {}

    /**
     * Compares two versions like a {@link java.util.Comparator}: numeric
     * components left to right (missing ones count as 0), build metadata after
     * {@code +} ignored, and a pre-release ({@code -x}) below its release.
     * Never throws; a null counts as "0".
     */
    public static int compareSemver(String a, String b) {
        String[] va = split(a);
        String[] vb = split(b);
        String[] na = va[0].split("\\.");
        String[] nb = vb[0].split("\\.");
        for (int i = 0; i < Math.max(na.length, nb.length); i++) {
            int c = compareIdentifier(i < na.length ? na[i] : "0", i < nb.length ? nb[i] : "0");
            if (c != 0) return c;
        }
        // A release outranks any of its pre-releases.
        if (va[1] == null || vb[1] == null) return va[1] == null ? (vb[1] == null ? 0 : 1) : -1;
        String[] pa = va[1].split("\\.");
        String[] pb = vb[1].split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c = compareIdentifier(pa[i], pb[i]);
            if (c != 0) return c;
        }
        return Integer.compare(pa.length, pb.length);
    }

    // [core, pre-release or null], with a leading "v" and build metadata dropped.
    private static String[] split(String v) {
        String s = v == null ? "0" : v.trim();
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        int plus = s.indexOf('+');
        if (plus >= 0) s = s.substring(0, plus);
        int dash = s.indexOf('-');
        String pre = dash >= 0 ? s.substring(dash + 1) : null;
        String core = dash >= 0 ? s.substring(0, dash) : s;
        return new String[] {core.isEmpty() ? "0" : core, pre};
    }

    // Numbers compare as numbers and below words; words compare as text.
    private static int compareIdentifier(String x, String y) {
        boolean dx = !x.isEmpty() && x.chars().allMatch(Character::isDigit);
        boolean dy = !y.isEmpty() && y.chars().allMatch(Character::isDigit);
        if (dx && dy) {
            String tx = x.replaceFirst("^0+(?=.)", "");
            String ty = y.replaceFirst("^0+(?=.)", "");
            return tx.length() != ty.length() ? Integer.compare(tx.length(), ty.length()) : tx.compareTo(ty);
        }
        if (dx != dy) return dx ? -1 : 1;
        return x.compareTo(y);
    }

    /** The newest Madsi build for this Minecraft version and loader, or null; failures go to {@code problems}. */
    public static UpdateCandidate newest(String userAgent, String loader, String mc, List<String> problems) {
        String url = MADSI_BUILDS + "?loader=" + enc(loader) + "&mc=" + enc(mc);
        return pick(fetchList(url, userAgent, problems), loader, mc);
    }

    /** The newest file of a Modrinth project for this loader and Minecraft version, or null. */
    public static UpdateCandidate fromModrinth(String userAgent, String project, String loader, String mc,
            List<String> problems) {
        String url = String.format(Locale.ROOT, MODRINTH_VERSIONS, enc(project))
                + "?loaders=" + enc("[\"" + loader + "\"]") + "&game_versions=" + enc("[\"" + mc + "\"]");
        return pick(fetchList(url, userAgent, problems), loader, mc);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static JsonArray fetchList(String url, String userAgent, List<String> problems) {
        String host = URI.create(url).getHost();
        try {
            HttpResponse<String> response = JarDownload.sendWithin(HTTP, HttpRequest.newBuilder(URI.create(url))
                            .header("User-Agent", userAgent).header("Accept", "application/json")
                            .timeout(Duration.ofSeconds(20)).GET().build(),
                    HttpResponse.BodyHandlers.ofString(), Duration.ofSeconds(30));
            if (response.statusCode() == 404) return new JsonArray();
            if (response.statusCode() != 200) {
                problems.add(host + " answered " + response.statusCode());
                return null;
            }
            JsonElement list = GSON.fromJson(response.body(), JsonElement.class);
            if (list == null || !list.isJsonArray()) {
                problems.add(host + " sent something that isn't a version list");
                return null;
            }
            return list.getAsJsonArray();
        } catch (Exception e) {
            problems.add(host + " didn't answer: " + e);
            return null;
        }
    }

    /**
     * The highest version in {@code list} that names this loader and
     * Minecraft version and has a jar with a SHA-512; releases win over
     * betas and alphas.
     */
    static UpdateCandidate pick(JsonArray list, String loader, String mc) {
        if (list == null) return null;
        UpdateCandidate best = null;
        boolean bestRelease = false;
        for (JsonElement e : list) {
            try {
                JsonObject v = e.getAsJsonObject();
                if (!names(v.getAsJsonArray("loaders"), loader) || !names(v.getAsJsonArray("game_versions"), mc))
                    continue;
                UpdateCandidate c = candidate(v);
                if (c == null) continue;
                boolean release = !v.has("version_type") || "release".equals(v.get("version_type").getAsString());
                if (best == null || (release && !bestRelease)
                        || (release == bestRelease && compareSemver(c.version(), best.version()) > 0)) {
                    best = c;
                    bestRelease = release;
                }
            } catch (RuntimeException ignored) {
                // An entry of another shape is skipped.
            }
        }
        return best;
    }

    private static boolean names(JsonArray values, String wanted) {
        if (values == null || wanted == null) return false;
        for (JsonElement v : values) if (wanted.equalsIgnoreCase(v.getAsString())) return true;
        return false;
    }

    // The primary jar of one version entry, else its first jar; null without a SHA-512.
    private static UpdateCandidate candidate(JsonObject v) {
        JsonObject chosen = null;
        for (JsonElement f : v.getAsJsonArray("files")) {
            JsonObject file = f.getAsJsonObject();
            if (!file.has("filename") || !file.get("filename").getAsString().endsWith(".jar")) continue;
            if (chosen == null || (file.has("primary") && file.get("primary").getAsBoolean())) chosen = file;
        }
        if (chosen == null || !chosen.has("hashes") || !chosen.getAsJsonObject("hashes").has("sha512")) return null;
        return new UpdateCandidate(v.get("version_number").getAsString(), chosen.get("url").getAsString(),
                chosen.get("filename").getAsString(),
                chosen.getAsJsonObject("hashes").get("sha512").getAsString().toLowerCase(Locale.ROOT));
    }

    /**
     * Checks for a newer Madsi build in the background. {@code manual} also
     * reports "up to date" and failures, and runs with update checks switched
     * off; {@code install} downloads and places the newest build.
     */
    public static void checkAsync(MadsiCore core, boolean manual, boolean install) {
        TIMER.execute(() -> check(core, manual, install));
    }

    /**
     * Starts the periodic checks for this core, replacing those of an earlier
     * start, and sweeps Madsi jars the running one supersedes. The update
     * switches are read at each run, so the dashboard may change them.
     */
    public static synchronized void startPeriodicChecks(MadsiCore core) {
        if (periodic != null) periodic.cancel(false);
        TIMER.execute(() -> sweep(core.getAdapter()));
        periodic = TIMER.scheduleWithFixedDelay(() -> tick(core), FIRST_DELAY_MINUTES, PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    /** One periodic run: nothing while checks are off, an install while auto-update is on. */
    static void tick(MadsiCore core) {
        MadsiConfig config = core.getConfig();
        if (config == null || !config.isCheckForUpdates()) return;
        check(core, false, config.isAutoUpdate());
    }

    static void sweep(PlatformAdapter adapter) {
        try {
            Path running = adapter.installedJarPath();
            if (running == null) return;
            MadsiJars.Sweep s = MadsiJars.sweep(running, adapter.updaterJarPath(), adapter.platformName(), true);
            if (!s.removed().isEmpty())
                MadsiCore.LOGGER.info("[Madsi] Removed older Madsi jars: {}", s.removed());
        } catch (RuntimeException e) {
            MadsiCore.LOGGER.warn("[Madsi] Couldn't look for older Madsi jars: {}", e.toString());
        }
    }

    /** The check itself, on the calling thread. */
    static void check(MadsiCore core, boolean manual, boolean install) {
        PlatformAdapter adapter = core.getAdapter();
        String running = adapter.modVersion();
        String ua = "madsi-mod/" + running + " (madsi.link)";
        List<String> problems = new java.util.concurrent.CopyOnWriteArrayList<>();
        UpdateCandidate found;
        try {
            found = newest(ua, adapter.platformName(), adapter.mcVersion(), problems);
        } catch (RuntimeException e) {
            problems.add(e.toString());
            found = null;
        }
        if (found == null || compareSemver(found.version(), running) <= 0) {
            if (!problems.isEmpty()) {
                MadsiCore.LOGGER.warn("[Madsi] Update check failed: {}", String.join("; ", problems));
                if (manual) adapter.notifyOps("[Madsi] The update check failed: " + String.join("; ", problems), true);
            } else if (manual) {
                adapter.notifyOps(found == null
                        ? "[Madsi] No Madsi build is published for " + adapter.platformName() + " "
                                + adapter.mcVersion() + "."
                        : "[Madsi] Madsi " + running + " is the newest build for " + adapter.platformName() + " "
                                + adapter.mcVersion() + ".", false);
            }
            return;
        }
        if (!install) {
            String notice = "[Madsi] Madsi " + found.version() + " is available (this server runs " + running
                    + "). Run /madsi update confirm to install it.";
            MadsiCore.LOGGER.info(notice);
            if (manual) adapter.notifyOps(notice, false);
            else for (PlayerRef p : adapter.onlinePlayers())
                if (adapter.receivesUpdateNotices(p.uuid())) adapter.notifyPlayer(p.uuid(), notice, false);
            return;
        }
        Path jar = adapter.installedJarPath();
        String[] self = jar == null ? null : JarHasher.hash(jar);
        ModInstaller.Result result = self == null
                ? ModInstaller.Result.fail("The running Madsi jar can't be read.")
                : ModInstaller.install(core, self[1], found.url(), found.filename(), found.sha512(), found.version());
        if (!result.ok()) {
            MadsiCore.LOGGER.warn("[Madsi] Madsi {} couldn't be installed: {}", found.version(), result.error());
            adapter.notifyOps("[Madsi] Madsi " + found.version() + " couldn't be installed: " + result.error(), true);
        }
    }
}
