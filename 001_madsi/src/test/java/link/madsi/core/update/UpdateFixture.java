/*
 * Sets up a server folder under the temp directory and answers every PlatformAdapter call through
 * one dynamic proxy whose handler is the fixture itself. Tests change madsiJar, version,
 * dependents, owners and the config switches, and the next adapter call sees the new value.
 * serve() starts the HTTPS server and points UpdateChecker's two static endpoint fields at its
 * port, so these fields are shared by every test that runs later. jar() writes minimal Fabric mod
 * jars into mods or into the served folder, and sha512() and extensions() hash them through
 * JarHasher.
 */
package link.madsi.core.update;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Assumptions;

import link.madsi.core.MadsiConfig;
import link.madsi.core.MadsiCore;
import link.madsi.core.platform.InstalledExtension;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.platform.PlayerRef;
import link.madsi.core.util.JarHasher;
import link.madsi.stubs.downloads.DownloadsStandIn;

/**
 * A server folder for the update tests: a Fabric 1.21.10 adapter over {@code root} whose
 * loaded mods are the jars in {@code mods/}, config switches the test flips, and the
 * download stand-in on a free port. The pinned hosts reach it through the JVM's
 * {@code jdk.net.hosts.file} and {@code javax.net.ssl.trustStore} (made by stubs/certs.sh);
 * without them the tests that download are skipped.
 */
final class UpdateFixture implements InvocationHandler, AutoCloseable {

    /** Config whose update and install switches the test sets. */
    static final class Switches extends MadsiConfig {
        /**
         * volatile so a switch the test flips is seen by checks that run on other threads.
         */
        volatile boolean check = true, auto, install = true;
        @Override public boolean isCheckForUpdates() { return check; }
        @Override public boolean isAutoUpdate() { return auto; }
        @Override public boolean isAllowModInstall() { return install; }
    }

    /**
     * root is tmp/server and files is tmp/standin, so the served jars sit outside the server
     * folder.
     */
    final Path root, mods, files;
    final Switches config = new Switches();
    /**
     * A copy-on-write list lets background checks add notices while the test reads them.
     */
    final List<String> notices = new CopyOnWriteArrayList<>();
    final Map<String, List<String>> dependents = new HashMap<>();
    final Map<Path, String> owners = new HashMap<>();
    /**
     * Built while the fixture is still being constructed; calls only come later, once root and
     * mods are set.
     */
    final PlatformAdapter adapter = (PlatformAdapter) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {PlatformAdapter.class}, this);
    /**
     * Stays null until a test sets it, and is returned as updaterJarPath.
     */
    Path madsiJar;
    String version = "1.0.0";
    MadsiCore core;
    private HttpsServer server;

    UpdateFixture(Path tmp) throws IOException {
        root = tmp.resolve("server");
        mods = Files.createDirectories(root.resolve("mods"));
        files = Files.createDirectories(tmp.resolve("standin"));
    }

    /**
     * Created once and reused, so every caller shares one MadsiCore over the same config and
     * adapter.
     */
    MadsiCore core() {
        return core != null ? core : (core = new MadsiCore(config, adapter));
    }

    /** Starts the stand-in over {@link #files}; returns its port. */
    int serve() throws Exception {
        // assumeTrue marks the test skipped, not failed, when either system property is missing.
        String trust = System.getProperty("javax.net.ssl.trustStore");
        Assumptions.assumeTrue(trust != null && System.getProperty("jdk.net.hosts.file") != null,
                "needs the stand-in's hosts file and trust store (stubs/certs.sh)");
        // Port 0 picks a free port; the key store is expected beside the trust store, named
        // standin.p12.
        server = DownloadsStandIn.start(files, 0, Path.of(trust).resolveSibling("standin.p12"),
                "changeit".toCharArray());
        int port = server.getAddress().getPort();
        // The endpoints keep the pinned host names but use the local port.
        UpdateChecker.MADSI_BUILDS = "https://madsi.link:" + port + "/api/builds";
        UpdateChecker.MODRINTH_VERSIONS = "https://api.modrinth.com:" + port + "/v2/project/%s/version";
        return port;
    }

    @Override
    public void close() {
        // Does nothing when serve() never started a server.
        if (server != null) server.stop(0);
    }

    /** Writes a Fabric mod jar (a Madsi build when {@code id} is "madsi") with extra entries. */
    static Path jar(Path dir, String name, String id, String version, String... extra) throws IOException {
        // entries alternates name and content, and the loop steps by two; six extra strings add
        // three entries, and an odd count makes get(i + 1) throw. The descriptor always needs
        // Minecraft 1.21.10, matching mcVersion, and a madsi jar also gets two class entries.
        Path jar = Files.createDirectories(dir).resolve(name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            List<String> entries = new ArrayList<>(List.of("fabric.mod.json", "{\"schemaVersion\":1,\"id\":\""
                    + id + "\",\"version\":\"" + version + "\",\"name\":\"" + id.toUpperCase()
                    + "\",\"depends\":{\"minecraft\":\"1.21.10\"}}"));
            if (id.equals("madsi"))
                entries.addAll(List.of("link/madsi/core/MadsiCore.class", "x", "link/madsi/fabric/MadsiFabricMod.class", "x"));
            entries.addAll(List.of(extra));
            for (int i = 0; i < entries.size(); i += 2) {
                zip.putNextEntry(new ZipEntry(entries.get(i)));
                zip.write(entries.get(i + 1).getBytes(StandardCharsets.UTF_8));
            }
        }
        return jar;
    }

    static String sha512(Path file) {
        // Index 1 of JarHasher's result is the SHA-512; hash() returns null for a missing file,
        // which would throw here.
        return JarHasher.hash(file)[1];
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
        // Dispatch is by method name alone, so overloads share one answer.
        switch (m.getName()) {
            case "gameDir": return root;
            case "worldDir": return root.resolve("world");
            case "modsDir": return mods;
            case "mcVersion": return "1.21.10";
            case "platformName": return "fabric";
            case "modVersion": return version;
            case "updaterJarPath": return madsiJar;
            case "capabilities": return Set.of();
            case "configOwners": return owners;
            case "madsiBans", "whitelistedUuids": return List.of();
            case "listExtensions": return extensions();
            // Unknown extension ids get an empty list of dependents.
            case "dependentsOf": return dependents.getOrDefault(((InstalledExtension) a[0]).id(), List.of());
            case "onlinePlayers": return List.of(new PlayerRef("u-1", "Alex"), new PlayerRef("u-2", "Sam"));
            case "receivesUpdateNotices": return "u-1".equals(a[0]);
            // Notices are recorded as "ops: text" or "uuid: text", the exact forms the tests
            // compare.
            case "notifyOps": notices.add("ops: " + a[0]); return null;
            case "notifyPlayer": notices.add(a[0] + ": " + a[1]); return null;
            // Runs the task at once on the calling thread and reports it as run.
            case "runOnMainThread": ((Runnable) a[0]).run(); return true;
            case "toString": return "test adapter";
            // Identity hashCode and equals let the proxy behave as a normal object, for instance
            // as a map key.
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == a[0];
            default:
                // Default interface methods run their own body; any other unanswered call throws,
                // naming the method.
                if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, a);
                throw new UnsupportedOperationException(m.getName());
        }
    }

    /**
     * Lists the .jar files in mods, sorted by path for a stable order, and describes each one from
     * its metadata and cached hashes.
     */
    private List<InstalledExtension> extensions() throws IOException {
        List<InstalledExtension> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(mods)) {
            for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                String[] meta = ModLifecycle.metadata(jar), h = JarHasher.hashCached(jar);
                // The hash result is passed reordered as SHA-512, SHA-1, then the file name.
                out.add(new InstalledExtension(meta[0], meta[1], meta[2], null, List.of(), "*", h[1], h[2],
                        h[0], null, null, null, null, jar));
            }
        }
        return out;
    }

    static Path write(Path file, String text) throws IOException {
        // Parent folders are created first, so nested paths such as config/old.json can be
        // written.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }
}
