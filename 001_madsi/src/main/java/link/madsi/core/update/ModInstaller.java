package link.madsi.core.update;

import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import link.madsi.core.MadsiCore;
import link.madsi.core.platform.InstalledExtension;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.util.FileReplace;
import link.madsi.core.util.JarHasher;
import link.madsi.core.world.WorldStore;
import link.madsi.core.world.WorldSwap;

/**
 * Downloads verified mod jars and places them so they load on the next
 * restart. An update either stages the new jar in the platform's update
 * folder or swaps it in place in the mods folder, setting the old jar aside
 * in a kept directory; an add drops a new jar into the mods folder.
 */
public final class ModInstaller {

    /**
     * One client is shared by all installs. Only the connect phase has a timeout here.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private ModInstaller() {
    }

    /** The outcome of an install. */
    public record Result(boolean ok, String error, String version) {
        public static Result fail(String error) {
            return new Result(false, error, null);
        }
    }

    /**
     * Download & replace one mod jar. {@code oldJarSha512} is the hash the scan
     * reported for the jar being replaced; {@code version} is echoed only into
     * the reply + notice wording.
     */
    public static Result install(MadsiCore core, String oldJarSha512, String url, String fileName, String sha512,
            String version) {
        PlatformAdapter adapter = core.getAdapter();
        // The install switch is checked before the request is validated, so a switched-off server
        // gives that reason first.
        if (!core.isModInstallAllowed())
            return Result.fail("Installing mod updates is switched off on this server.");
        if (oldJarSha512 == null || url == null || sha512 == null)
            return Result.fail("Incomplete install request.");

        // Find the installed jar by the hash the scan reported for it.
        InstalledExtension target = null;
        for (InstalledExtension ext : adapter.listExtensions())
            if (oldJarSha512.equalsIgnoreCase(ext.sha512()) && ext.jarPath() != null) {
                target = ext;
                break;
            }
        if (target == null)
            return Result.fail("That mod is no longer installed on this server.");

        // With a staging dir the new jar is staged there under the installed
        // jar's name; without one it is swapped in place, which is only done
        // for jars in the mods folder and needs an updater jar to be present.
        Path stagingDir = adapter.updateStagingDir();
        // Without a staging dir, an updater jar must be present.
        if (stagingDir == null && adapter.updaterJarPath() == null)
            return Result.fail("This server has no plugin update folder, so the jar can't be staged: "
                    + "set update-folder in bukkit.yml or install it through your plugin manager.");
        // Unstaged paths are the exception and must be jars in mods/.
        if (stagingDir == null && !ModLifecycle.inModsDir(target.jarPath(), adapter.modsDir()))
            return Result.fail(target.name() + " isn't in the mods folder, so it can't be updated here.");
        // Staging keeps the installed jar's file name. An in-place swap uses the requested name if
        // it is plain, otherwise the installed name.
        Path stagingParent = stagingDir != null ? stagingDir : target.jarPath().getParent();
        String jarName = stagingDir != null ? target.jarPath().getFileName().toString()
                : safeJarName(fileName, target.jarPath());
        Path newJar = stagingParent.resolve(jarName);

        // Reserve both the destination and the installed jar so a second
        // concurrent install touching either of them is refused.
        Path newJarAbs = newJar.toAbsolutePath().normalize();
        Path targetAbs = target.jarPath().toAbsolutePath().normalize();
        if (!BUSY.add(newJarAbs))
            return Result.fail(IN_PROGRESS);
        // When the in-place name equals the installed jar's name both paths are the same file, and
        // it is already reserved, so a second add would refuse our own install.
        if (!targetAbs.equals(newJarAbs) && !BUSY.add(targetAbs)) {
            // Release the first reservation before refusing, or that path would stay busy for
            // good. The finally below only runs once both reservations are held.
            BUSY.remove(newJarAbs);
            return Result.fail(IN_PROGRESS);
        }
        try {
            Path verified = JarDownload.fetchVerified(HTTP, url, sha512,
                    "madsi-mod/" + adapter.modVersion() + " (updates.example)", stagingParent, jarName);
            if (verified == null)
                return Result.fail("The download failed its integrity check and was discarded.");
            Path gameDir = adapter.gameDir().toAbsolutePath().normalize();
            try {
                // Hold the pack-switch lock across the queued-swap check and the
                // file move, so no world switch or pack restore gets queued in
                // between that would undo this change after the restart.
                synchronized (WorldStore.PACK_SWAP) {
                    String blocked = queuedSwap(gameDir);
                    if (blocked != null) {
                        // The verified download is deleted when blocked, so nothing is left behind
                        // in the staging or mods folder.
                        deleteQuietly(verified);
                        return Result.fail(blocked);
                    }
                    if (stagingDir != null)
                        FileReplace.move(verified, newJar);
                    else {
                        // Seal the kept dir even when replace() throws.
                        Path keptBundle = ModLifecycle.newKept(gameDir, "update", null);
                        try {
                            replace(target.jarPath(), oldJarSha512, verified, newJar, keptBundle);
                        } finally {
                            ModLifecycle.sealKept(gameDir, keptBundle);
                        }
                    }
                }
            } catch (Exception e) {
                // Once an in-place swap has moved the old jar aside, the verified
                // download is kept; otherwise it is deleted.
                boolean targetGone = stagingDir == null && !Files.exists(target.jarPath());
                // With a staging dir the installed jar is never touched, so targetGone can only be
                // true for an in-place swap after the old jar was moved.
                if (!targetGone)
                    deleteQuietly(verified);
                MadsiCore.LOGGER.warn("[Madsi] Install of {} failed: {}", target.name(), e.getMessage());
                return Result.fail("Couldn't write the new jar: " + e.getMessage()
                        + (targetGone ? ". The verified download is kept as " + verified.getFileName() + "." : ""));
            }
        } finally {
            // Removing targetAbs after newJarAbs is harmless when they are the same path.
            BUSY.remove(newJarAbs);
            BUSY.remove(targetAbs);
        }
        MadsiCore.LOGGER.info("[Madsi] {} {} placed at {}, loads on the next restart.", target.name(),
                version != null ? version : "update", newJar);
        adapter.notifyOps("[Madsi] " + target.name() + " " + (version != null ? "v" + version + " " : "")
                + "downloaded. It loads on the next restart.", false);
        return new Result(true, null, version);
    }

    // Why a pending world switch or pack restore blocks a mod change, or null
    // when nothing is queued.
    public static String queuedSwap(Path gameDir) {
        // A pending world switch is reported before a pack restore. Only the first blocking reason
        // is returned.
        if (WorldSwap.journal(gameDir) != null)
            return "A world switch is waiting for the next restart, so this change would be stored away with the"
                    + " current world instead. Cancel the switch first, or change that world's mods.";
        if (WorldStore.swapsPack(gameDir))
            return "A restore that brings back a backup's mods and configs is waiting for the next restart, so it"
                    + " would undo this change. Cancel the restore first.";
        return null;
    }

    /**
     * Download + place a new jar in the mods folder. It loads on the next
     * restart and is noted as a staged mod under {@code addedName}.
     */
    public static Result add(MadsiCore core, String url, String requestedName, String sha512, String addedName) {
        PlatformAdapter adapter = core.getAdapter();
        if (!core.isModInstallAllowed())
            return Result.fail("Installing mods is switched off on this server.");
        if (url == null || sha512 == null)
            return Result.fail("Incomplete install request.");
        Path modsDir = adapter.modsDir();
        if (modsDir == null)
            return Result.fail("This server doesn't say where its mods folder is.");

        // Refuse a jar whose hash matches one that is already installed.
        for (InstalledExtension ext : adapter.listExtensions())
            if (sha512.equalsIgnoreCase(ext.sha512()))
                return Result.fail(ext.name() + " is already installed.");

        Placed placed = addTo(modsDir, url, requestedName, sha512,
                "madsi-mod/" + adapter.modVersion() + " (updates.example)",
                adapter.gameDir().toAbsolutePath().normalize());
        if (placed.error() != null)
            return Result.fail(placed.error());
        String fileName = placed.fileName();

        // The staged mod is noted only after the jar was actually placed.
        core.noteStagedMod(fileName, addedName);
        MadsiCore.LOGGER.info("[Madsi] {} placed in {}, loads on the next restart.", fileName, modsDir);
        adapter.notifyOps("[Madsi] " + fileName + " downloaded. It loads on the next restart.", false);
        // For an add, the result's version field carries addedName.
        return new Result(true, null, addedName);
    }

    /** Outcome of placing a downloaded jar into a mods folder. */
    public record Placed(String fileName, String error) {
        static Placed fail(String error) {
            return new Placed(null, error);
        }
    }

    /**
     * Download {@code url} into {@code modsDir}, verify it against
     * {@code sha512} and place it under the cleaned-up {@code requestedName}.
     * An existing file of that name is never overwritten.
     */
    public static Placed addTo(Path modsDir, String url, String requestedName, String sha512, String userAgent,
            Path gameDir) {
        if (url == null || sha512 == null)
            return Placed.fail("Incomplete install request.");
        String fileName = addableJarName(requestedName);
        if (fileName == null)
            return Placed.fail("The download has no usable file name.");
        Path newJar = modsDir.resolve(fileName);
        // Reserve the destination before checking for it or creating mods/.
        Path newJarAbs = newJar.toAbsolutePath().normalize();
        // Reserving first means two adds of the same name cannot both pass the exists check.
        if (!BUSY.add(newJarAbs))
            return Placed.fail(IN_PROGRESS);
        try {
            if (Files.exists(newJar))
                return Placed.fail(fileName + " is already in the mods folder.");
            Files.createDirectories(modsDir);
            Path verified = JarDownload.fetchVerified(HTTP, url, sha512, userAgent, modsDir, fileName);
            if (verified == null)
                return Placed.fail("The download failed its integrity check and was discarded.");
            return place(verified, newJar, gameDir);
        } catch (IOException e) {
            return Placed.fail("Couldn't write the new jar: " + e.getMessage());
        } finally {
            BUSY.remove(newJarAbs);
        }
    }

    /**
     * Move a verified download to {@code newJar}, unless a jar of the same mod
     * is already in that folder or a queued world switch or pack restore would
     * undo the change. The download is deleted if it was not moved.
     */
    static Placed place(Path verified, Path newJar, Path gameDir) {
        String[] meta = ModLifecycle.metadata(verified);
        // The twin check runs outside the pack-switch lock, before any wait on it. It looks in the
        // folder newJar will land in.
        Path twin = ModLifecycle.twin(newJar.getParent(), meta[0]);
        String fileName = newJar.getFileName().toString();
        try {
            if (twin != null)
                return Placed.fail(twin.getFileName() + ModLifecycle.SAME_MOD);
            synchronized (WorldStore.PACK_SWAP) {
                // A null gameDir skips the queued-swap check entirely.
                String blocked = gameDir == null ? null : queuedSwap(gameDir);
                if (blocked != null)
                    return Placed.fail(blocked);
                Files.move(verified, newJar);
            }
            return new Placed(fileName, null);
        } catch (Exception e) {
            // Files.move without REPLACE_EXISTING refuses an existing target. This catches a file
            // that appeared after the exists check in addTo, which only guards against other
            // installs through this class.
            return Placed.fail(e instanceof FileAlreadyExistsException ? fileName + " is already in the mods folder."
                    : "Couldn't write the new jar: " + e.getMessage());
        } finally {
            deleteQuietly(verified); // no-op once the download has been moved
        }
    }

    /** A single-component jar file name of safe characters. */
    private static final Pattern PLAIN_JAR = Pattern
            .compile("[A-Za-z0-9_+-][A-Za-z0-9._+-]{0,195}\\.jar");

    static boolean plainJarName(String name) {
        return name != null && PLAIN_JAR.matcher(name).matches();
    }

    /**
     * The jar file name to add under: characters outside the allowed set become
     * {@code _} and leading dots are dropped. Returns null if the result is
     * still not a plain jar name.
     */
    public static String addableJarName(String name) {
        if (name == null)
            return null;
        // A path separator or space becomes _, so the name stays one path component. For example
        // "../My Mod.jar" becomes ".._My_Mod.jar", and dropping the leading dots gives
        // "_My_Mod.jar". A name like "mod.zip" still fails the .jar ending and yields null.
        name = name.replaceAll("[^A-Za-z0-9._+-]", "_").replaceFirst("^\\.+", "");
        return plainJarName(name) ? name : null;
    }

    private static void deleteQuietly(Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (Exception ignored) {
        }
    }

    /**
     * Swap {@code downloaded} in for {@code oldJar}: the old jar is moved into
     * {@code baseDir/mods}, then the download is moved to {@code newJar}.
     *
     * @param oldJarHash
     *            the hash the scan reported for {@code oldJar}.
     */
    private static void replace(Path oldJar, String oldJarHash, Path downloaded, Path newJar, Path baseDir)
            throws Exception {
        // With a different name, an existing file at newJar is some other jar and must not be
        // overwritten. With the same name, the old jar itself is moved aside before the download
        // lands.
        if (!newJar.equals(oldJar) && Files.exists(newJar))
            throw new IllegalStateException(newJar.getFileName() + " is already in the mods folder");

        // Refuse unless the jar on disk still has the hash the scan reported.
        String[] now = JarHasher.hash(oldJar);
        // A null result from the hasher is refused just like a hash mismatch. Hashes are compared
        // case-insensitively, as in the scan lookup.
        if (now == null || !now[1].equalsIgnoreCase(oldJarHash))
            throw new IllegalStateException("the jar to replace is no longer the one that was reported ("
                    + oldJar.getFileName() + "); rescan and try again");
        // The old jar moves aside first; if the running server holds it, this
        // fails before anything else has changed.
        try {
            Files.createDirectories(baseDir.resolve("mods"));
            // The old jar keeps its file name under baseDir/mods. Any failure here is reported as
            // a lock, and the download has not been moved yet.
            Files.move(oldJar, baseDir.resolve("mods").resolve(oldJar.getFileName()));
        } catch (Exception e) {
            throw new IllegalStateException(
                    "the old jar is locked by the running server (" + oldJar.getFileName() + ")");
        }
        FileReplace.move(downloaded, newJar);
    }

    /**
     * {@code leaf} if it is a plain jar name, otherwise the file name of
     * {@code jarPath}.
     */
    static String safeJarName(String leaf, Path jarPath) {
        // A null or unsafe requested name falls back to the installed jar's name.
        return plainJarName(leaf) ? leaf : jarPath.getFileName().toString();
    }

    private static final String IN_PROGRESS = "That jar is already being installed. Try again when it finishes.";

    // Jar paths currently being installed.
    private static final Set<Path> BUSY = ConcurrentHashMap.newKeySet();
}
