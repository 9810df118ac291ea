package link.madsi.core.launch;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import link.madsi.core.MadsiCore;
import link.madsi.core.update.UpdateChecker;
import link.madsi.core.util.FileReplace;
import link.madsi.core.world.WorldFiles;
import link.madsi.core.world.WorldSwap;

/**
 * Putting the startfile aside and standing our launcher in its place — or
 * taking it all back again. Choosing and advising live in {@link Launcher}.
 */
public final class LaunchSetup {
    private static final String LAUNCHER_JAR = ".madsi/launch/launcher.jar";
    private static final String REWRITTEN = "-jar " + LAUNCHER_JAR;

    record Start(String style, String slot, String reason) {}

    private LaunchSetup() {}

    /** Whether this process was started through the launcher. */
    public static boolean running() {
        // Only the presence of the property matters, not its value.
        return System.getProperty("madsi.launcher") != null;
    }

    public static boolean installed(Path root) {
        return Files.isRegularFile(root.resolve(".madsi/launch").resolve("setup.properties"));
    }

    /** Whether the next start will go through the launcher. */
    public static boolean willLaunch(Path root) {
        return Launcher.willTakeNextStart(root);
    }

    /** The active world's runtime while the launcher is not running the server. {@code null}
     * when the launcher runs it, no world is active, or the runtime is plain-original. */
    public static String bypassedRuntime(Path root) {
        if (running()) return null;
        String active = WorldSwap.activeId(root);
        if (active == null) return null;
        // A world without runtime.properties counts as "original".
        String runtime = WorldFiles.loadProperties(root.resolve(".madsi/worlds").resolve(active)
                .resolve("runtime.properties")).getProperty("runtime", "original");
        return "original".equals(runtime) ? null : runtime;
    }

    /** Writes {@code booted} with the launcher's attempt id once the server made it past startup. */
    public static void markBooted(Path root) {
        String id = System.getProperty("madsi.attempt");
        if (id == null) return;  // the launcher didn't put us here
        try {
            Launcher.write(root.resolve(".madsi/launch").resolve("booted"), id);
        } catch (IOException ignored) {}
    }

    /**
     * Replaces the deployed launcher jars with the one this Madsi ships,
     * when it's newer. The running process keeps its loaded classes; the
     * new launcher takes over at the next start.
     */
    public static void refreshLauncher(Path root) {
        refreshLauncher(root, bundled());
    }

    static void refreshLauncher(Path root, byte[] bundled) {
        String version = versionOf(bundled);
        if (version == null) return;
        for (Path launcher : launchers(root)) {
            // Only a strictly newer bundled version replaces a deployed jar. A deployed jar
            // without Implementation-Version reads as "0", so any versioned bundle, say "1.2.0",
            // replaces it.
            if (UpdateChecker.compareSemver(version, launcherVersion(launcher)) <= 0) continue;
            // On Windows the running server holds launcher.jar open: leave it be.
            if (Launcher.WINDOWS && running() && launcher.equals(root.resolve(LAUNCHER_JAR))) continue;
            try {
                FileReplace.write(launcher, bundled);
                MadsiCore.LOGGER.info("[Madsi] Updated the launcher in {} to {}; it takes over at the next start.",
                        root.relativize(launcher), version);
            } catch (IOException e) {
                MadsiCore.LOGGER.warn("[Madsi] Couldn't update the launcher in {}: {}", root.relativize(launcher), e.getMessage());
            }
        }
    }

    /**
     * Whether some deployed launcher's manifest doesn't say {@code Madsi-Takes-Map: true},
     * so {@link #refreshLauncher} has something to do.
     */
    public static boolean launcherBehind(Path root) {
        for (Path launcher : launchers(root)) {
            // This checks the manifest flag, not the version, so a jar with no manifest at all
            // does not count as behind.
            if (Files.isRegularFile(launcher)
                    && !"true".equals(manifestValue(launcher, "Madsi-Takes-Map"))) return true;
        }
        return false;
    }

    /** The deployed launcher jars: the one under {@code .madsi/launch} and, in jar style, the
     * slot when it holds a launcher. None when the launcher isn't installed. */
    private static List<Path> launchers(Path root) {
        Properties props = WorldFiles.loadProperties(root.resolve(".madsi/launch").resolve("setup.properties"));
        String style = props.getProperty("style");
        if (style == null) return List.of();
        List<Path> launchers = new ArrayList<>(List.of(root.resolve(LAUNCHER_JAR)));
        // The slot counts only while it still holds a launcher, so a jar the user put back is
        // never overwritten by a refresh.
        Path slot = "jar".equals(style) && props.getProperty("slot") != null ? root.resolve(props.getProperty("slot")) : null;
        if (slot != null && Launcher.isLauncher(slot)) launchers.add(slot);
        return launchers;
    }

    /** The launcher this mod ships, or {@code null} when it's missing or unreadable. */
    private static byte[] bundled() {
        try (InputStream in = LaunchSetup.class.getResourceAsStream("/madsi/launcher.jar")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static String versionOf(byte[] jar) {
        if (jar == null) return null;
        try (JarInputStream jis = new JarInputStream(new ByteArrayInputStream(jar))) {
            return jis.getManifest() == null ? null : jis.getManifest().getMainAttributes().getValue("Implementation-Version");
        } catch (IOException e) {
            return null;
        }
    }

    private static String launcherVersion(Path launcher) {
        return Objects.requireNonNullElse(manifestValue(launcher, "Implementation-Version"), "0");
    }

    /** A deployed launcher's manifest value, or {@code null} when there's none — no manifest, or a
     * jar too broken to read. */
    private static String manifestValue(Path launcher, String key) {
        try (JarFile jar = new JarFile(launcher.toFile())) {
            return jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue(key);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** How the server was started: {@code jar} for a {@code -jar} start, {@code args} for an
     * {@code @..._args.txt} file, {@code manual} for a jar start on Windows, and {@code none}
     * with the reason the launcher can't be installed otherwise. */
    static Start detect(Path root, List<String> jvmArgs, String javaCommand, boolean windows, boolean itzg) {
        // Detection stops here whatever the arguments say.
        if (itzg) return new Start("none", null, "itzg");  // the image holds the command line
        String jarArg = jarArg(jvmArgs, javaCommand);
        if (jarArg != null) {
            String slot = inside(root, jarArg);
            if (slot == null) return new Start("none", null, "outside");
            // On Windows a jar start is never rewritten in place; status hands the user the
            // REWRITTEN line to use instead.
            return windows ? new Start("manual", slot, "windows") : new Start("jar", slot, null);
        }
        // An @..._args.txt file other than user_jvm_args.txt is the slot.
        for (String a : jvmArgs) {
            // user_jvm_args.txt only carries flags; install passes it on as "flags" when it
            // exists. The first matching file decides, even when it lies outside the root.
            if (!a.startsWith("@") || !a.endsWith("_args.txt") || a.endsWith("user_jvm_args.txt")) continue;
            String slot = inside(root, a.substring(1));
            if (slot == null) return new Start("none", null, "outside");
            // Args-file starts have no Windows form at all.
            return windows ? new Start("none", null, "windows") : new Start("args", slot, null);
        }
        return new Start("none", null, "unknown");
    }

    /**
     * The jar named after {@code -jar}, or else the jar {@code sun.java.command} starts with;
     * {@code null} when there's neither.
     */
    private static String jarArg(List<String> args, String javaCommand) {
        int i = args.indexOf("-jar");
        // A trailing "-jar" with nothing after it falls through to sun.java.command.
        if (i >= 0 && i + 1 < args.size()) return args.get(i + 1);
        if (javaCommand != null) {
            // Only the first space-separated token is tried. "server.jar nogui" gives
            // "server.jar", but a jar path containing a space is not recognised.
            String[] command = javaCommand.split(" ");
            if (command[0].endsWith(".jar")) return command[0];
        }
        return null;
    }

    /**
     * The root-relative path to {@code candidate} when it is a regular file under the server
     * root; {@code null} otherwise.
     */
    private static String inside(Path root, String candidate) {
        // Normalizing before the prefix check rejects escapes. With root /srv,
        // "../other/server.jar" resolves to /other/server.jar and yields null.
        Path resolved = root.resolve(candidate).normalize();
        if (!resolved.startsWith(root) || !Files.isRegularFile(resolved)) return null;
        // Backslashes become slashes, so the stored slot reads the same on every host.
        return root.relativize(resolved).toString().replace('\\', '/');
    }

    /** The decision as read off the running process and the host itself. */
    static Start detect(Path root) {
        List<String> args = ProcessHandle.current().info().arguments().map(Arrays::asList).orElse(List.of());
        // The presence of /image/scripts/start is what marks an itzg host.
        return detect(root, args, System.getProperty("sun.java.command"),
                Launcher.WINDOWS, Files.exists(Path.of("/image/scripts/start")));
    }

    /**
     * The memory flag problem that blocks the start, or {@code null}. The launcher passes its
     * answer in {@code madsi.hostMemoryFlag}; an empty value means no problem.
     */
    public static String memoryProblem() {
        String hint = System.getProperty("madsi.hostMemoryFlag");  // the launcher's answer
        // An empty value means the launcher checked and found nothing. Only when the property is
        // absent is this JVM's own argument list checked.
        if (hint != null) return hint.isEmpty() ? null : hint;
        return Launcher.memoryProblem(ManagementFactory.getRuntimeMXBean().getInputArguments());
    }

    /** The host's major Java version: what the launcher passes, else this JVM's. */
    public static int hostJava() {
        // A missing or non-numeric property falls back to this JVM's feature version.
        return Integer.getInteger("madsi.hostJava", Runtime.version().feature());
    }

    /** The launcher's state, start shape, host details and any failed start, as JSON. */
    public static JsonObject status(Path root) {
        Path dir = root.resolve(".madsi/launch");
        Properties setup = WorldFiles.loadProperties(dir.resolve("setup.properties"));
        Start start = detect(root);
        JsonObject json = new JsonObject();
        String state;
        if (!installed(root)) state = "off";
        else if (running()) state = "on";
        else if ("manual".equals(setup.getProperty("style"))) state = "manual";
        else if (WorldFiles.millis(setup, "installedAt") > ManagementFactory.getRuntimeMXBean().getStartTime()) state = "restart";
        else state = "bypassed";
        json.addProperty("state", state);
        // Once installed, the stored setup is reported; before that, what detection would install.
        json.addProperty("style", installed(root) ? setup.getProperty("style") : start.style());
        json.addProperty("slot", installed(root) ? setup.getProperty("slot") : start.slot());
        if (!installed(root) && start.reason() != null) json.addProperty("reason", start.reason());
        // The line the user must put in the start command themselves.
        if ("manual".equals(state)) json.addProperty("command", REWRITTEN);
        if (installed(root)) {
            json.addProperty("hostPlatform", setup.getProperty("platform"));
            json.addProperty("hostMc", setup.getProperty("mc"));
        }
        json.addProperty("javaMajor", hostJava());
        json.addProperty("windows", Launcher.WINDOWS);
        String memory = memoryProblem();
        if (memory != null) json.addProperty("memoryFlag", memory);
        Properties failed = WorldFiles.loadProperties(dir.resolve("failed.properties"));
        if (failed.getProperty("world") != null) {
            JsonObject f = new JsonObject();
            f.addProperty("world", failed.getProperty("world"));
            f.addProperty("at", WorldFiles.millis(failed, "at"));
            f.addProperty("rolledBack", Boolean.parseBoolean(failed.getProperty("rolledBack")));
            f.addProperty("log", failed.getProperty("log", ""));
            json.add("failed", f);
        }
        return json;
    }

    /**
     * Hands out the failed-start record once, marking it alerted. {@code null} when there is
     * none, it was already alerted, or the mark couldn't be saved.
     */
    public static Properties takeFailedAlert(Path root) {
        Path file = root.resolve(".madsi/launch").resolve("failed.properties");
        Properties failed = WorldFiles.loadProperties(file);
        if (failed.getProperty("world") == null || failed.getProperty("alerted") != null) return null;
        // The mark is stored before the record is handed out. If it can't be saved, null is
        // returned and the next call tries again, so no alert is lost.
        failed.setProperty("alerted", "true");
        try {
            WorldFiles.storeProperties(file, failed);
            return failed;
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes the failed-start record; {@code null} on success, {@code io} otherwise. */
    public static String dismissFailed(Path root) {
        try {
            Files.deleteIfExists(root.resolve(".madsi/launch").resolve("failed.properties"));
            return null;
        } catch (IOException e) {
            return "io";
        }
    }

    /**
     * Puts the launcher in the place of the existing startfile, keeping the original — for jar and
     * {@code @_args.txt} both. {@code null} on success, an error key otherwise.
     */
    public static String install(Path root, String platform, String mc, String runtime) {
        return install(root, detect(root), platform, mc, runtime);
    }

    static String install(Path root, Start start, String platform, String mc, String runtime) {
        // The running launcher's own files can't be swapped from under it.
        if (running()) return "launcher_running";
        // The key carries the detect reason, e.g. "launcher_windows", "launcher_outside",
        // "launcher_itzg" or "launcher_unknown".
        if ("none".equals(start.style())) return "launcher_" + start.reason();
        Path dir = root.resolve(".madsi/launch");
        Path backup = dir.resolve("original");
        try {
            Files.createDirectories(backup);
            // Remember the world active at install time.
            String active = WorldSwap.activeId(root);
            // Without an active world no "launched" file is written.
            if (active != null) Launcher.write(dir.resolve("launched"), active);
            Path launcherJar = root.resolve(LAUNCHER_JAR);
            try (InputStream in = LaunchSetup.class.getResourceAsStream("/madsi/launcher.jar")) {
                if (in == null) return "launcher_missing";
                FileReplace.write(launcherJar, in.readAllBytes());
            }
            // Back up the run script unless it is one Madsi wrote.
            Path script = root.resolve(Launcher.RUN_SCRIPT);
            String scriptText = Launcher.raw(script);
            // A script carrying the "Written by Madsi" marker is never backed up, so a reinstall
            // keeps the user's earlier backup.
            if (scriptText != null && !scriptText.contains("Written by Madsi")) {
                copy(script, backup.resolve(Launcher.RUN_SCRIPT));
                Files.deleteIfExists(dir.resolve("run-script.sha256"));
            }

            Path slot = root.resolve(start.slot());
            Properties props = new Properties();
            props.setProperty("style", start.style());
            props.setProperty("slot", start.slot());
            props.setProperty("platform", platform);
            props.setProperty("mc", mc);
            props.setProperty("installedAt", Long.toString(System.currentTimeMillis()));

            if ("args".equals(start.style())) {
                // Keep the original args file, set up the starter, and point the slot at the launcher.
                String backupRel = ".madsi/launch/original/" + slot.getFileName();
                String text = Launcher.raw(slot);
                // On a reinstall the slot already holds the rewritten line; copying it now would
                // overwrite the real original in the backup.
                if (text != null && !text.contains(REWRITTEN)) copy(slot, root.resolve(backupRel));
                // A starter failure returns before setup.properties is written, so installed()
                // stays false.
                String error = Runtimes.ensureStarter(root, runtime);
                if (error != null) return error;
                props.setProperty("jar", Runtimes.STARTER);
                props.setProperty("args", backupRel);
                if (Files.exists(root.resolve("user_jvm_args.txt"))) props.setProperty("flags", "@user_jvm_args.txt");
                // The setup record is stored before the slot is overwritten, so restore finds the
                // style, slot and backup even if a later write fails.
                WorldFiles.storeProperties(dir.resolve("setup.properties"), props);
                Launcher.writeRunScript(root, dir, backupRel);
                FileReplace.write(slot, (REWRITTEN + "\n").getBytes(StandardCharsets.UTF_8));
                return null;
            }

            // Back up the original jar unless a launcher already stands in the slot.
            String backupRel = ".madsi/launch/original/" + slot.getFileName();
            // Reinstalling over a slot that already holds a launcher keeps the earlier backup
            // rather than saving the launcher as the "original".
            if (!Launcher.isLauncher(slot)) {
                copy(slot, root.resolve(backupRel));
            }
            props.setProperty("jar", backupRel);
            Path base = root.relativize(slot.getParent());
            // A slot in the root relativizes to an empty path, stored as ".". "bin/server.jar"
            // gives "bin".
            props.setProperty("base", base.toString().isEmpty() ? "." : base.toString().replace('\\', '/'));
            WorldFiles.storeProperties(dir.resolve("setup.properties"), props);
            // Manual style leaves the slot untouched.
            if ("jar".equals(start.style())) copy(launcherJar, slot);
            return null;
        } catch (IOException e) {
            return "io";
        }
    }

    /**
     * Puts the original startfile back and removes the launcher's setup files. {@code null} on
     * success, an error key otherwise.
     */
    public static String restore(Path root) {
        Path dir = root.resolve(".madsi/launch");
        Properties setup = WorldFiles.loadProperties(dir.resolve("setup.properties"));
        if (setup.getProperty("style") == null) return "not_installed";
        // A manual-style server started through the launcher can't be restored while running.
        if ("manual".equals(setup.getProperty("style")) && running()) return "manual_running";
        // A pending world swap journal blocks the restore until it settles.
        if (WorldSwap.journal(root) != null) return "pending";
        String active = WorldSwap.activeId(root);
        // An active world with its own runtime.properties blocks the restore.
        if (active != null && Files.exists(root.resolve(".madsi/worlds").resolve(active).resolve("runtime.properties"))) {
            return "other_runtime";
        }
        try {
            String style = setup.getProperty("style");
            String slot = setup.getProperty("slot");
            Path slotPath = root.resolve(slot);
            Path saved = dir.resolve("original").resolve(Path.of(slot).getFileName());
            // Put the original back only where our launcher or line still stands in the slot,
            // or the slot is gone.
            boolean inSlot = "jar".equals(style) ? Launcher.isLauncher(slotPath)
                    : "args".equals(style) && String.valueOf(Launcher.raw(slotPath)).contains(REWRITTEN);
            // A slot the user deleted is refilled from the backup. A slot the user replaced with
            // something else is left alone.
            boolean missing = !Files.exists(slotPath) && ("jar".equals(style) || "args".equals(style));
            if (inSlot || missing) {
                // This returns before anything is deleted, so setup.properties stays and the
                // launcher still counts as installed.
                if (!Files.isRegularFile(saved)) return "not_found";
                copy(saved, slotPath);
            }
            // Only the args style passes its slot back along with the run script.
            Launcher.giveBackRunScript(root, dir, "args".equals(style) ? slot : null);
            Files.delete(dir.resolve("setup.properties"));  // gone: off, and a second restore declines
            WorldFiles.deleteTree(dir.resolve("original"));
            for (String leftover : List.of("attempt.properties", "booted", "launched", "unverified")) {
                Files.deleteIfExists(dir.resolve(leftover));
            }
            return null;
        } catch (IOException e) {
            return "io";
        }
    }

    /** Copies source over the target, replacing a symlink rather than writing through it, and
     * keeps the executable bit. */
    private static void copy(Path source, Path target) throws IOException {
        // Deleting a symlink first makes the copy replace the link itself rather than write into
        // the file it points at.
        if (Files.isSymbolicLink(target)) Files.delete(target);
        // An executable source stays executable in its new place.
        FileReplace.copy(source, target, Files.isExecutable(source) ? FileReplace.EXECUTABLE : p -> {});
    }
}
