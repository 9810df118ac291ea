/*
 * Runs the update checker against the fixture's local HTTPS server: version ordering, finding and
 * installing a newer madsi jar, periodic ticks that follow the config switches, and lookups of
 * madsi and fabric-api builds for another world. An install is expected to put the newer jar in
 * mods, remove the running jar with its hash recorded by ModsTest.kept, and sweep older madsi
 * jars. Tests that call serve() are skipped when the JVM lacks the hosts file and trust store, and
 * background work is awaited by polling.
 */
package link.madsi.core.update;

import static link.madsi.core.update.UpdateFixture.jar;
import static link.madsi.core.update.UpdateFixture.sha512;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import link.madsi.core.launch.Runtimes;

/** Finding and installing newer Madsi builds, and the lookups other worlds use. */
class UpdateCheckerTest {

    @TempDir
    Path tmp;

    @Test
    void compareSemverOrdersLikeSemverAndNeverThrows() {
        // The expected order: numeric parts compare as numbers, build metadata after "+" and a
        // leading "v" are ignored, missing parts count as zero, a pre-release ranks below its
        // release, numeric pre-release parts compare as numbers, and a shorter pre-release with an
        // equal prefix ranks lower.
        assertTrue(UpdateChecker.compareSemver("1.2.0", "0") > 0, "a real version beats an unversioned launcher");
        assertTrue(UpdateChecker.compareSemver("1.10.0", "1.9.9") > 0, "numeric, not textual");
        assertEquals(0, UpdateChecker.compareSemver("1.2.0+build.7", "v1.2"), "build metadata and missing parts");
        assertTrue(UpdateChecker.compareSemver("1.2.0-beta.1", "1.2.0") < 0, "a pre-release is below its release");
        assertTrue(UpdateChecker.compareSemver("1.2.0-beta.2", "1.2.0-beta.10") < 0);
        assertTrue(UpdateChecker.compareSemver("1.2.0-alpha", "1.2.0-alpha.1") < 0);
        // null is expected to rank the same as "0".
        assertEquals(0, UpdateChecker.compareSemver(null, "0"));
        // Malformed input must give some result rather than an exception.
        assertDoesNotThrow(() -> UpdateChecker.compareSemver("master-9..x+", "-"));
    }

    @Test
    void updateFindsTheNewestReleaseInstallsItAndSweepsOlderJars() throws Exception {
        try (UpdateFixture f = new UpdateFixture(tmp)) {
            f.serve();
            f.madsiJar = jar(f.mods, "madsi-1.0.0.jar", "madsi", "1.0.0");
            // An older madsi jar sits beside the running one, to be swept.
            Path older = jar(f.mods, "madsi-0.9.0.jar", "madsi", "0.9.0");
            String running = sha512(f.madsiJar);
            String next = sha512(jar(f.files, "madsi-1.1.0.jar", "madsi", "1.1.0"));
            // 1.2.0-beta.1 and 9.0.0 are both above 1.1.0, yet the notice below offers 1.1.0: the
            // pre-release is passed over, and the 9.0.0 jar is rewritten to need Minecraft 1.21.9,
            // not the fixture's 1.21.10.
            jar(f.files, "madsi-1.2.0-beta.1.jar", "madsi", "1.2.0-beta.1");
            jar(f.files, "madsi-9.0.0-other-mc.jar", "madsi", "9.0.0");
            rewriteMc(f.files.resolve("madsi-9.0.0-other-mc.jar"));

            // The older jar's removal, not a notice, is what this first wait looks for.
            UpdateChecker.startPeriodicChecks(f.core());
            waitFor(() -> !Files.exists(older));
            assertTrue(Files.exists(f.madsiJar), "the running jar is never swept");

            // With the last flag false the check only reports, sending the offer to ops.
            UpdateChecker.check(f.core(), true, false);
            assertEquals("ops: [Madsi] Madsi 1.1.0 is available (this server runs 1.0.0). "
                    + "Run /madsi update confirm to install it.", f.notices.get(0));
            // With the last flag true the newer jar is downloaded and installed in the background.
            UpdateChecker.checkAsync(f.core(), true, true);
            waitFor(() -> Files.exists(f.mods.resolve("madsi-1.1.0.jar")));
            assertEquals(next, sha512(f.mods.resolve("madsi-1.1.0.jar")));
            assertFalse(Files.exists(f.madsiJar));
            // The hash of the replaced running jar is what gets kept.
            assertEquals(List.of(running), ModsTest.kept(f.root));

            // The fixture now reports 1.1.0 as running, so the next check finds nothing newer.
            f.version = "1.1.0";
            f.madsiJar = f.mods.resolve("madsi-1.1.0.jar");
            UpdateChecker.check(f.core(), true, false);
            assertTrue(f.notices.get(f.notices.size() - 1).contains("Madsi 1.1.0 is the newest build"));
        }
    }

    @Test
    void periodicRunsReadTheSwitchesEachTime() throws Exception {
        try (UpdateFixture f = new UpdateFixture(tmp)) {
            f.serve();
            f.madsiJar = jar(f.mods, "madsi-1.0.0.jar", "madsi", "1.0.0");
            jar(f.files, "madsi-1.1.0.jar", "madsi", "1.1.0");
            // Checks off stops the tick even with auto-update on: no notice and no install.
            f.config.check = false;
            f.config.auto = true;
            UpdateChecker.tick(f.core());
            assertTrue(f.notices.isEmpty() && Files.exists(f.madsiJar), "checks switched off");
            f.config.check = true;
            // With checks on and auto off, the notice goes only to online players whose
            // receivesUpdateNotices is true, which in the fixture is u-1 alone, and not to ops.
            f.config.auto = false;
            UpdateChecker.tick(f.core());
            assertEquals(List.of("u-1: [Madsi] Madsi 1.1.0 is available (this server runs 1.0.0). "
                    + "Run /madsi update confirm to install it."), f.notices, "only players allowed to see it");
            f.config.auto = true;
            // Auto on makes the same tick install.
            UpdateChecker.tick(f.core());
            assertTrue(Files.exists(f.mods.resolve("madsi-1.1.0.jar")) && !Files.exists(f.madsiJar));
        }
    }

    @Test
    void lookupsForAnotherWorldPickTheLoaderAndVersion() throws Exception {
        try (UpdateFixture f = new UpdateFixture(tmp)) {
            f.serve();
            jar(f.files, "madsi-1.1.0.jar", "madsi", "1.1.0");
            // Two fabric-api versions are served, and the lookup is expected to take 0.130.0.
            jar(f.files, "fabric-api-0.130.0.jar", "fabric-api", "0.130.0");
            jar(f.files, "fabric-api-0.129.0.jar", "fabric-api", "0.129.0");
            List<String> problems = new ArrayList<>();
            // problems gathers lookup errors; a lookup that simply finds nothing adds none, as the
            // empty list below shows.
            UpdateCandidate madsi = UpdateChecker.newest("t", "fabric", "1.21.10", problems);
            assertEquals("1.1.0", madsi.version());
            assertTrue(madsi.url().startsWith("https://madsi.link:") && JarDownload.isSha512(madsi.sha512()));
            // No neoforge build and no fabric-api build for 1.21.11 is served, so both lookups
            // return null.
            assertNull(UpdateChecker.newest("t", "neoforge", "1.21.10", problems));
            assertNull(UpdateChecker.fromModrinth("t", "fabric-api", "fabric", "1.21.11", problems));
            assertEquals(List.of(), problems);

            // Another world's mods folder: Runtimes returns null on success and leaves the fetched
            // jar there.
            Path level = Files.createDirectories(tmp.resolve("level/mods"));
            assertNull(Runtimes.fabricApi(level, "1.21.10", "t"));
            assertTrue(Files.exists(level.resolve("fabric-api-0.130.0.jar")));
            assertNull(Runtimes.madsiJar(level, "1.21.10", "fabric", "t"));
            assertTrue(Files.exists(level.resolve("madsi-1.1.0.jar")));
            // With the server stopped the lookup fails and records exactly one problem.
            f.close();
            assertNull(UpdateChecker.newest("t", "fabric", "1.21.10", problems));
            assertEquals(1, problems.size(), "an unreachable host is reported");
        }
    }

    // Gives a jar's descriptor another Minecraft version.
    private static void rewriteMc(Path jar) throws Exception {
        // The zip file system writes the changed descriptor back into the jar when it is closed.
        try (var fs = java.nio.file.FileSystems.newFileSystem(jar)) {
            Path fmj = fs.getPath("fabric.mod.json");
            Files.writeString(fmj, Files.readString(fmj).replace("1.21.10", "1.21.9"));
        }
    }

    /**
     * Polls up to 200 times 50 ms, about ten seconds, then asserts, so a timeout fails the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }
}
