/*
 * Prepares, verifies and removes the per-world server runtimes under a world folder: a server jar
 * or NeoForge library set, the shared NeoForge starter jar, and a downloaded Java when the host's
 * is too old. install builds each runtime in a "<key>.part" directory through fill and only
 * renames it to its key once runtime.properties is written, so ready can treat that file as proof
 * of a finished runtime. ensureJava uses the same staging pattern with "<major>.part" and records
 * the binary in java.path. Every download goes through fetch, getText or getJson, which share one
 * HttpClient and turn every failure into an IOException carrying a readable message.
 */
package link.madsi.core.launch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import link.madsi.core.update.JarDownload;
import link.madsi.core.update.ModInstaller;
import link.madsi.core.update.UpdateCandidate;
import link.madsi.core.update.UpdateChecker;
import link.madsi.core.world.WorldFiles;

/**
 * The downloadable everything-but-the-world a launch needs: a server jar,
 * the pinned server starter, a matching Java (Temurin, sha256-verified),
 * and for NeoForge the installed library set.
 *
 * <p>Everything lives under {@code .madsi/launch/}: {@code runtimes/<key>/}
 * holds one ready runtime, {@code java/<major>/} is a Java shared between
 * worlds, and {@code starter.jar} is the one shared server wrapper for all
 * NeoForge worlds.</p>
 */
public final class Runtimes {

    /**
     * valid only accepts platforms listed here, and the install switch has a branch for each of
     * them.
     */
    public static final List<String> PLATFORMS = List.of("fabric", "neoforge", "paper");
    public static final List<String> VERSIONS =
            List.of("1.21.9", "1.21.10", "1.21.11", "26.1", "26.2");

    /**
     * Resolved against the world folder, and also stored as-is as the NeoForge runtime's "jar"
     * property.
     */
    static final String STARTER = ".madsi/launch/starter.jar";

    private static final String STARTER_URL = "https://github.com/neoforged/ServerStarterJar/releases/download/0.1.35/server.jar";
    private static final String STARTER_SHA256 = "d019d815868d451e57bdb965174b8443ec361336e84e9c41abc41a6c627bacd1";

    /**
     * Hosts allowed to serve the pinned starter and the Temurin archives, including the asset
     * hosts that GitHub release links redirect to.
     */
    private static final Set<String> GITHUB = Set.of(
            "github.com", "objects.githubusercontent.com", "release-assets.githubusercontent.com");
    /**
     * Allows a leading letter or digit, then up to 39 more of letters, digits, '.', '+' or '-'.
     * For example "0.16.14" passes, but "../x" fails on its leading dot and its slash.
     */
    private static final Pattern BUILD = Pattern.compile("^[0-9A-Za-z][0-9A-Za-z.+-]{0,39}$");
    private static final Pattern HEX64 = Pattern.compile("^[0-9a-f]{64}$");

    /**
     * 256 << 20 = 268,435,456 bytes (256 MiB), the download ceiling for server jars and the
     * NeoForge installer.
     */
    private static final long MAX_SERVER_BYTES = 256L << 20;
    /**
     * 512 MiB ceiling for a Java archive.
     */
    private static final long MAX_JAVA_BYTES = 512L << 20;

    private static final Gson GSON = new Gson();
    /**
     * Redirect.NORMAL follows redirects but not from HTTPS to HTTP. The host lists passed to fetch
     * decide which final hosts are accepted.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private Runtimes() {
    }

    /** Only shapes offered here are accepted: the key becomes a path segment. */
    public static boolean valid(String platform, String mc, String build) {
        // build must be non-null before the regex runs, since the matcher would throw on null.
        return PLATFORMS.contains(platform) && VERSIONS.contains(mc)
                && build != null && BUILD.matcher(build).matches();
    }

    public static String key(String platform, String mc, String build) {
        // For example ("paper", "1.21.10", "130") gives "paper-1.21.10-130". Only keys that passed
        // valid are safe to use as directory names.
        return platform + "-" + mc + "-" + build;
    }

    /** The Java a world of this Minecraft version runs on. */
    public static int javaFor(String mc) {
        // Versions in the "1.x" line map to Java 21, and all other versions to 25. So "1.21.11"
        // gives 21 and "26.1" gives 25.
        return mc.startsWith("1.") ? 21 : 25;
    }

    public static boolean ready(Path level, String key) {
        // Only the final directory counts. A leftover "<key>.part" never makes a runtime look
        // ready.
        return Files.isRegularFile(dir(level).resolve(key).resolve("runtime.properties"));
    }

    private static Path dir(Path level) {
        return level.resolve(".madsi/launch").resolve("runtimes");
    }

    /**
     * Forget one runtime and free its Java if no other runtime needs it.
     */
    public static void remove(Path level, String key) throws IOException {
        Path dir = dir(level).resolve(key);
        // The Java major is read before the tree is deleted, because the properties file goes with
        // it.
        String java = WorldFiles.loadProperties(dir.resolve("runtime.properties"))
                .getProperty("javaMajor");
        WorldFiles.deleteTree(dir);
        if (java == null) return;
        // Any remaining runtime that records the same javaMajor keeps the shared Java, so the
        // method returns without touching it.
        for (String other : WorldFiles.childDirs(dir(level))) {
            if (java.equals(WorldFiles.loadProperties(dir(level).resolve(other)
                    .resolve("runtime.properties")).getProperty("javaMajor"))) return;
        }
        WorldFiles.deleteTree(level.resolve(".madsi/launch").resolve("java").resolve(java));
    }

    /**
     * Builds one runtime. The runtime directory only exists once its
     * {@code runtime.properties} is written, so a crash leaves nothing that
     * looks installed.
     */
    public static void install(Path level, String platform, String mc, String build,
            String userAgent, Consumer<String> log) throws IOException, InterruptedException {
        String key = key(platform, mc, build);
        // Calling install again for a runtime that is already finished does nothing.
        if (ready(level, key)) return;
        int java = javaFor(mc);
        String javaPath = null;
        // A Java is only downloaded when the version needs a newer major than the host runs.
        // Otherwise javaPath stays null and the host's Java is used.
        if (java > LaunchSetup.hostJava()) {
            log.accept("Downloading Java " + java);
            javaPath = ensureJava(level, java, userAgent);
        }
        Path dir = dir(level).resolve(key + ".part");
        try {
            fill(level, platform, mc, build, userAgent, log, key, java, javaPath, dir);
        } catch (IOException | InterruptedException | RuntimeException e) {
            WorldFiles.deleteTree(dir);
            throw e;
        }
    }

    private static void fill(Path level, String platform, String mc, String build, String userAgent,
            Consumer<String> log, String key, int java, String javaPath, Path dir)
            throws IOException, InterruptedException {
        // NOFOLLOW_LINKS makes a leftover symlink count as existing, so it is deleted rather than
        // written through.
        if (Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) WorldFiles.deleteTree(dir);
        Files.createDirectories(dir);
        Properties props = new Properties();
        props.setProperty("platform", platform);
        props.setProperty("mc", mc);
        props.setProperty("build", build);
        props.setProperty("javaMajor", Integer.toString(java));
        if (javaPath != null) props.setProperty("java", javaPath);
        // Paths written into the properties are relative to the world folder and point at the
        // final key directory, not the .part directory they are staged in.
        String root = ".madsi/launch/runtimes/" + key + "/";

        switch (platform) {
            case "paper" -> {
                log.accept("Downloading Paper " + mc + " build " + build);
                JsonObject info = getJson("https://fill.papermc.io/v3/projects/paper/versions/"
                        + enc(mc) + "/builds/" + enc(build), userAgent).getAsJsonObject();
                JsonObject server = info.getAsJsonObject("downloads").getAsJsonObject("server:default");
                // The expected SHA-256 comes from the same API response, and the jar is only
                // accepted from fill-data.papermc.io.
                String sha = server.getAsJsonObject("checksums").get("sha256").getAsString();
                fetch(server.get("url").getAsString(), Set.of("fill-data.papermc.io"), "SHA-256",
                        sha, userAgent, dir, "server.jar", MAX_SERVER_BYTES);
                props.setProperty("jar", root + "server.jar");
            }
            case "fabric" -> {
                log.accept("Downloading Fabric " + mc + " loader " + build);
                String installer = null;
                // Picks the first entry marked stable, in the order the list arrives.
                for (JsonElement v : getJson("https://meta.fabricmc.net/v2/versions/installer", userAgent)
                        .getAsJsonArray()) {
                    JsonObject version = v.getAsJsonObject();
                    if (version.get("stable").getAsBoolean()) {
                        installer = version.get("version").getAsString();
                        break;
                    }
                }
                // The installer version goes into the URL, so it has to pass the same shape check
                // as a build string.
                if (installer == null || !BUILD.matcher(installer).matches()) {
                    throw new IOException("Fabric lists no installer to build the server with.");
                }
                // No expected digest is passed here, unlike the other downloads. The jar is
                // limited to the meta host and the size ceiling.
                fetch("https://meta.fabricmc.net/v2/versions/loader/" + enc(mc) + "/" + enc(build)
                                + "/" + enc(installer) + "/server/jar",
                        Set.of("meta.fabricmc.net"), "SHA-256", null, userAgent, dir, "server.jar",
                        MAX_SERVER_BYTES);
                props.setProperty("jar", root + "server.jar");
            }
            case "neoforge" -> {
                log.accept("Installing NeoForge " + build);
                installNeoForge(level, build, javaPath, userAgent, dir);
                String starterError = ensureStarter(level, userAgent);
                if (starterError != null) throw new IOException("NeoForge's server starter didn't download.");
                // NeoForge worlds start through the shared starter jar. The runtime itself only
                // holds the args file that the starter is pointed at.
                props.setProperty("jar", STARTER);
                props.setProperty("args", root + argsFile());
            }
            default -> throw new IOException("Madsi doesn't run " + platform + " servers.");
        }

        // Refuses a file that lies about being a jar before it can ever run.
        if (!"neoforge".equals(platform)) {
            // NeoForge is skipped because its runtime has no server.jar. A jar with no Main-Class
            // attribute is rejected before the runtime becomes ready.
            try (JarFile jar = new JarFile(dir.resolve("server.jar").toFile())) {
                if (jar.getManifest().getMainAttributes().getValue("Main-Class") == null) {
                    throw new IOException("The server jar has nothing to start.");
                }
            }
        }
        // Writing the properties last and then moving the whole directory is what makes the
        // runtime appear all at once, complete.
        WorldFiles.storeProperties(dir.resolve("runtime.properties"), props);
        Path target = dir(level).resolve(key);
        // A stale final directory that has no runtime.properties (so ready was false) is replaced.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) WorldFiles.deleteTree(target);
        Files.move(dir, target);
    }

    private static String argsFile() {
        // Picks the installer's Windows or Unix args file, chosen by the host operating system.
        return Launcher.WINDOWS ? "win_args.txt" : "unix_args.txt";
    }

    private static void installNeoForge(Path level, String build, String javaPath, String userAgent,
            Path dir) throws IOException, InterruptedException {
        String artifact = "https://maven.neoforged.net/releases/net/neoforged/neoforge/"
                + enc(build) + "/neoforge-" + enc(build) + "-installer.jar";
        // The checksum comes from the sibling ".sha256" file. It is trimmed and lowercased, and
        // must be exactly 64 hex digits before it is trusted.
        String sha = getText(artifact + ".sha256", userAgent).trim().toLowerCase(Locale.ROOT);
        if (!HEX64.matcher(sha).matches()) throw new IOException("NeoForge's installer has no checksum.");
        fetch(artifact, Set.of("maven.neoforged.net"), "SHA-256", sha, userAgent, dir, "installer.jar",
                MAX_SERVER_BYTES);

        Path install = dir.resolve("install");
        Files.createDirectories(install);
        // javaPath is relative to the world folder. Without one, the installer runs on the same
        // executable as this process, and falls back to "java" on the PATH if that is unknown.
        String java = javaPath != null ? level.resolve(javaPath).toString()
                : ProcessHandle.current().info().command().orElse("java");
        Process p = new ProcessBuilder(java, "-jar", dir.resolve("installer.jar").toString(),
                "--install-server", install.toString())
                .directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("install.log").toFile())
                .start();
        boolean done;
        try {
            done = p.waitFor(20, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // The installer is killed before the interrupt is passed on, so no child process
            // outlives the cancelled install.
            p.destroyForcibly();
            throw e;
        }
        if (!done) {
            p.destroyForcibly();
            throw new IOException("NeoForge's installer took over 20 minutes.");
        }
        Path installedArgs = install.resolve("libraries/net/neoforged/neoforge")
                .resolve(build).resolve(argsFile());
        // Success needs both a zero exit code and the args file for this exact build.
        if (p.exitValue() != 0 || !Files.isRegularFile(installedArgs)) {
            throw new IOException("NeoForge's installer failed: "
                    + Launcher.tail(dir.resolve("install.log"), 3));
        }
        // The args file stays with the runtime; the libraries join the
        // world's shared libraries folder.
        Files.copy(installedArgs, dir.resolve(argsFile()), StandardCopyOption.REPLACE_EXISTING);
        // Libraries move into the world-wide libraries folder, where several NeoForge runtimes can
        // share them.
        mergeInto(install.resolve("libraries"), level.resolve("libraries"));
        // Files that mergeInto skipped are thrown away here along with the rest of the install
        // tree.
        WorldFiles.deleteTree(install);
        Files.delete(dir.resolve("installer.jar"));
    }

    /**
     * Walks every file under from and moves it to the same relative path under to. A file that
     * already exists at the target is kept and the new copy is left behind, so libraries another
     * runtime placed are never overwritten.
     */
    private static void mergeInto(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // The relative path is resolved as a string, which keeps it working if the two
                // paths belong to different filesystem providers.
                Path target = to.resolve(from.relativize(file).toString());
                if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(target.getParent());
                    Files.move(file, target);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Present and intact, or downloaded fresh. The error names the trouble. */
    static String ensureStarter(Path level, String userAgent) {
        // Present and intact means the file's SHA-256 equals the pinned value, so a damaged or
        // altered starter is downloaded again.
        Path starter = level.resolve(STARTER);
        try {
            if (Files.isRegularFile(starter) && STARTER_SHA256.equals(sha256(starter))) return null;
            // The download is limited to the GitHub hosts and a 1 MiB ceiling, and replaces the
            // existing file.
            fetch(STARTER_URL, GITHUB, "SHA-256", STARTER_SHA256, userAgent, starter.getParent(),
                    "starter.jar", 1L << 20);
            return null;
        } catch (IOException e) {
            // Returns an error key instead of throwing, so callers decide how to report it. fill
            // turns it into an IOException.
            return "download_failed";
        }
    }

    /** A Java already recorded, or a Temurin tree verified against its checksum. */
    static String ensureJava(Path level, int major, String userAgent)
            throws IOException, InterruptedException {
        Path tree = level.resolve(".madsi/launch").resolve("java").resolve(Integer.toString(major));
        String recorded = Launcher.read(tree.resolve("java.path"));
        // A recorded path is reused only while its file still exists, so a deleted Java tree is
        // downloaded again.
        if (recorded != null && Files.isRegularFile(level.resolve(recorded))) return recorded;

        // Start flags that claim the memory leave no room for a second Java.
        String memory = LaunchSetup.memoryProblem();
        if (memory != null) {
            throw new IOException("This world needs Java " + major + ", and your start flags ("
                    + memory + ") leave no room to run it beside the host's. Set your host's Java to "
                    + major + ", or remove that flag.");
        }
        String os = os();
        String arch = arch();
        // Only Windows, macOS, Linux and musl Linux on x64 or aarch64 get a query. Other systems
        // fail before any network call.
        if (os == null || arch == null) {
            throw new IOException("Temurin has no Java " + major + " for this system.");
        }
        String url = "https://api.adoptium.net/v3/assets/latest/" + major + "/hotspot"
                + "?architecture=" + arch + "&image_type=jre&os=" + os + "&vendor=eclipse";
        JsonArray assets = getJson(url, userAgent).getAsJsonArray();
        if (assets.isEmpty()) throw new IOException("Temurin has no Java " + major + " for this system.");
        // Uses the first asset returned. Its package carries the link, the file name and the
        // checksum used to verify the download.
        JsonObject pkg = assets.get(0).getAsJsonObject().getAsJsonObject("binary").getAsJsonObject("package");
        String link = pkg.get("link").getAsString();
        String name = pkg.get("name").getAsString();
        // Only Adoptium's own GitHub archives with a plain file name are used.
        if (!link.startsWith("https://github.com/adoptium/") || !name.matches("[A-Za-z0-9._+-]+\\.(tar\\.gz|zip)")) {
            throw new IOException("Temurin's download looked wrong, so it wasn't used.");
        }
        // The tree is staged as a "<major>.part" sibling and cleaned up on any failure, the same
        // way install stages runtimes.
        Path dir = tree.resolveSibling(major + ".part");
        try {
            return unpackJava(level, major, userAgent, link, name, pkg.get("checksum").getAsString(),
                    tree, dir);
        } catch (IOException | InterruptedException | RuntimeException e) {
            WorldFiles.deleteTree(dir);
            throw e;
        }
    }

    private static String unpackJava(Path level, int major, String userAgent, String link,
            String name, String checksum, Path tree, Path dir)
            throws IOException, InterruptedException {
        if (Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) WorldFiles.deleteTree(dir);
        // The archive is checked against Temurin's listed SHA-256 and the 512 MiB ceiling before
        // anything is extracted.
        Path archive = fetch(link, GITHUB, "SHA-256", checksum, userAgent, dir, name, MAX_JAVA_BYTES);
        Path unpacked = Files.createDirectories(dir.resolve("jre"));
        if (name.endsWith(".zip")) {
            WorldFiles.unzip(archive, unpacked);
        } else {
            Process extract = new ProcessBuilder("tar", "-xzf", archive.toString(), "-C",
                    unpacked.toString()).redirectErrorStream(true).start();
            // The tar output is drained so the child process cannot block on a full pipe before
            // waitFor runs.
            extract.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (!extract.waitFor(5, TimeUnit.MINUTES) || extract.exitValue() != 0) {
                throw new IOException("Java " + major + " didn't unpack (is tar installed?).");
            }
        }
        Files.delete(archive);
        String binary = Launcher.WINDOWS ? "java.exe" : "java";
        Path java;
        // The search goes five levels deep and takes the first file with the binary's name inside
        // a "bin" directory, wherever the archive's top folder puts it.
        try (Stream<Path> walk = Files.walk(unpacked, 5)) {
            java = walk.filter(p -> p.getFileName().toString().equals(binary)
                            && p.getParent().getFileName().toString().equals("bin"))
                    .findFirst().orElseThrow(
                            () -> new IOException("Java " + major + " unpacked without a java to run."));
        }
        // Sets the execute bit in case extraction left the binary without it.
        java.toFile().setExecutable(true);
        // A Java that doesn't run here is caught now, not by a world that
        // won't start.
        Process probe = new ProcessBuilder(java.toString(), "-version").redirectErrorStream(true).start();
        probe.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (!probe.waitFor(1, TimeUnit.MINUTES) || probe.exitValue() != 0) {
            throw new IOException("Java " + major + " was downloaded but doesn't run on this system.");
        }
        // Only a Java that ran "-version" successfully replaces the existing tree.
        if (Files.exists(tree, LinkOption.NOFOLLOW_LINKS)) WorldFiles.deleteTree(tree);
        Files.move(dir, tree);
        // The binary's path is rebased from the .part directory onto the final tree and made
        // relative to the world folder with forward slashes. For example
        // ".../java/25.part/jre/<top>/bin/java" is recorded as
        // ".madsi/launch/java/25/jre/<top>/bin/java".
        String relative = level.relativize(tree.resolve(dir.relativize(java).toString())).toString()
                .replace('\\', '/');
        Launcher.write(tree.resolve("java.path"), relative);
        return relative;
    }

    private static String os() {
        // Maps os.name to Temurin's names. "Windows 11" gives "windows" and "Mac OS X" gives
        // "mac". Any other non-Linux system gives null.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) return "windows";
        if (os.startsWith("mac")) return "mac";
        if (!os.startsWith("linux")) return null;
        // A musl loader in /lib means a musl-based Linux, which needs Temurin's "alpine-linux"
        // builds. If /lib can't be read, plain "linux" is assumed.
        try (Stream<Path> libs = Files.list(Path.of("/lib"))) {
            return libs.anyMatch(p -> p.getFileName().toString().startsWith("ld-musl"))
                    ? "alpine-linux" : "linux";
        } catch (IOException e) {
            return "linux";
        }
    }

    private static String arch() {
        // Both JVM spellings of each architecture map to Temurin's names. Anything else gives
        // null, which ensureJava treats as unsupported.
        return switch (System.getProperty("os.arch", "")) {
            case "amd64", "x86_64" -> "x64";
            case "aarch64", "arm64" -> "aarch64";
            default -> null;
        };
    }

    // ---- Madsi's own control panel ----

    /**
     * Installs the newest Madsi jar published for this Minecraft version and
     * loader, if any is.
     *
     * @return an i18n key when it couldn't be added, {@code null} when it is
     */
    public static String madsiJar(Path level, String mc, String loader, String userAgent) {
        UpdateCandidate picked = UpdateChecker.newest(
                userAgent, loader, mc, new CopyOnWriteArrayList<>());
        // A null candidate means nothing was published for this version and loader.
        if (picked == null) return "no_madsi_build";
        return place(level, picked, userAgent);
    }

    /** Fabric API from Modrinth. */
    public static String fabricApi(Path level, String mc, String userAgent) {
        UpdateCandidate picked = UpdateChecker.fromModrinth(
                userAgent, "fabric-api", "fabric", mc, new CopyOnWriteArrayList<>());
        if (picked == null) return "no_fabric_api";
        return place(level, picked, userAgent);
    }

    private static String place(Path level, UpdateCandidate picked, String userAgent) {
        // A file name that ModInstaller won't accept is treated as a failed download, and nothing
        // is fetched.
        String name = ModInstaller.addableJarName(picked.filename());
        if (name == null) return "download_failed";
        // Verified against the candidate's SHA-512. A null result means the download or the check
        // failed.
        Path checked = JarDownload.fetchVerified(
                HTTP, picked.url(), picked.sha512(), userAgent, level, name);
        if (checked == null) return "download_failed";
        try {
            // The verified file replaces any jar of the same name in the world folder.
            Files.move(checked, level.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException e) {
            return "io";
        }
    }

    private static Path fetch(String url, Set<String> hosts, String alg, String digest,
            String userAgent, Path into, String finalName, long ceiling) throws IOException {
        // The helper signals failure with null. This wrapper turns that into an IOException that
        // names only the host, because the details are in the log.
        Path got = JarDownload.fetch(HTTP, url, hosts, alg, digest, userAgent, into, finalName, ceiling);
        if (got == null) throw new IOException("A download failed: " + URI.create(url).getHost()
                + " (see the log).");
        Path kept = into.resolve(finalName);
        // Renames the fetched file to finalName in the same directory and returns that path.
        Files.move(got, kept, StandardCopyOption.REPLACE_EXISTING);
        return kept;
    }

    private static String getText(String url, String userAgent) throws IOException {
        try {
            // Each request has a 20-second timeout, and sendWithin gets a 30-second overall limit.
            HttpResponse<String> response = JarDownload.sendWithin(HTTP, HttpRequest.newBuilder(
                            URI.create(url)).header("User-Agent", userAgent)
                            .timeout(Duration.ofSeconds(20)).GET().build(),
                    HttpResponse.BodyHandlers.ofString(), Duration.ofSeconds(30));
            // Any status other than 200 is reported, including other 2xx codes.
            if (response.statusCode() != 200) {
                throw new IOException(URI.create(url).getHost() + " answered " + response.statusCode() + ".");
            }
            return response.body();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(URI.create(url).getHost() + " didn't answer: " + e.getMessage());
        }
    }

    private static JsonElement getJson(String url, String userAgent) throws IOException {
        try {
            return GSON.fromJson(getText(url, userAgent), JsonElement.class);
        } catch (RuntimeException e) {
            throw new IOException(URI.create(url).getHost() + " sent something Madsi couldn't read.");
        }
    }

    private static String enc(String value) {
        // Encodes values for URL paths. For example "1.21+build" becomes "1.21%2Bbuild".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                // Streams the file in 64 KiB chunks, so a large jar is never held in memory whole.
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
            }
            // HexFormat.of() writes lowercase hex, the same form as STARTER_SHA256, so plain
            // equals works.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
