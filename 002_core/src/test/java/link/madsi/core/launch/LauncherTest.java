package link.madsi.core.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's jobs, each started as a user would: {@code java -jar server.jar} in a server
 * folder laid out as LaunchSetup's jar-style install leaves it, with a launcher jar packed from the
 * compiled main classes and a tiny server jar made of {@link Server}.
 */
class LauncherTest {

    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    static final int FEATURE = Runtime.version().feature();

    @TempDir
    static Path jars;
    static Path launcherJar;
    static Path serverJar;
    long launcherPid;

    /** The server started: records what it saw, fails on a world marked bad, else marks booted. */
    public static class Server {
        static boolean agent;

        public static void agentmain(String args, Instrumentation inst) {
            agent = inst != null;
        }

        public static void main(String[] args) throws Exception {
            var marker = Path.of("world", "marker");
            var world = Files.exists(marker) ? Files.readString(marker) : "";
            Files.writeString(Path.of("runs"), world + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            var seen = new Properties();
            seen.setProperty("launcher", String.valueOf(System.getProperty("madsi.launcher")));
            seen.setProperty("hostJava", String.valueOf(System.getProperty("madsi.hostJava")));
            seen.setProperty("memFlag", String.valueOf(System.getProperty("madsi.hostMemoryFlag")));
            seen.setProperty("agent", Boolean.toString(agent));
            seen.setProperty("args", String.join(" ", args));
            seen.setProperty("pid", Long.toString(ProcessHandle.current().pid()));
            seen.setProperty("parent", ProcessHandle.current().parent().map(p -> Long.toString(p.pid())).orElse(""));
            seen.setProperty("flags", String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
            try (var out = Files.newOutputStream(Path.of("ran.properties"))) {
                seen.store(out, null);
            }
            if (world.equals("bad")) System.exit(3);
            // What LaunchSetup.markBooted does once the server is past startup.
            Files.writeString(Path.of(".madsi/launch/booted"), System.getProperty("madsi.attempt"));
        }
    }

    @BeforeAll
    static void jars() throws Exception {
        launcherJar = jar(jars.resolve("launcher.jar"), Launcher.class,
                name -> name.matches("link/madsi/core/(launch/Launcher|world/(WorldSwap|WorldFiles|LevelDat)|util/FileReplace)(\\$.*)?\\.class"),
                "Implementation-Version", "1.0.0", "Madsi-Takes-Map", "true");
        serverJar = jar(jars.resolve("server.jar"), Server.class, name -> name.endsWith("LauncherTest$Server.class"));
    }

    /** A jar of the classes under main's code source that take accepts, main as its Main-Class and agent. */
    static Path jar(Path file, Class<?> main, Predicate<String> take, String... extra) throws Exception {
        var manifest = new Manifest();
        var attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.MAIN_CLASS, main.getName());
        attributes.putValue("Launcher-Agent-Class", main.getName());
        for (int i = 0; i < extra.length; i += 2) attributes.putValue(extra[i], extra[i + 1]);
        var root = Path.of(main.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (var out = new JarOutputStream(Files.newOutputStream(file), manifest); var walk = Files.walk(root)) {
            for (var f : walk.filter(Files::isRegularFile).toList()) {
                var name = root.relativize(f).toString().replace('\\', '/');
                if (!take.test(name)) continue;
                out.putNextEntry(new JarEntry(name));
                Files.copy(f, out);
            }
        }
        return file;
    }

    /** What LaunchSetup.install leaves in jar style: the launcher in the slot, the server jar kept aside. */
    static Path install(Path pack) throws Exception {
        var dir = Files.createDirectories(pack.resolve(".madsi/launch/original")).getParent();
        Files.copy(serverJar, dir.resolve("original/server.jar"));
        Files.copy(launcherJar, dir.resolve("launcher.jar"));
        Files.copy(launcherJar, pack.resolve("server.jar"));
        Files.writeString(dir.resolve("setup.properties"), "style=jar\nslot=server.jar\nplatform=fabric\nmc=1.21.10\n"
                + "installedAt=" + System.currentTimeMillis() + "\njar=.madsi/launch/original/server.jar\nbase=.\n");
        return dir;
    }

    /** Gives world the installed runtime id, which starts the server jar under the given java and major. */
    static void runtime(Path pack, String world, String id, String more) throws Exception {
        Files.writeString(Files.createDirectories(pack.resolve(".madsi/worlds/" + world)).resolve("runtime.properties"), "runtime=" + id + "\n");
        var dir = Files.createDirectories(pack.resolve(".madsi/launch/runtimes/" + id));
        Files.writeString(dir.resolve("runtime.properties"), "jar=.madsi/launch/original/server.jar\n" + more);
    }

    /** A runtime that needs a Java newer than this one, named as this one's binary, so it runs in a child JVM. */
    static String newerJava() {
        return "javaMajor=" + (FEATURE + 1) + "\njava=" + JAVA.replace("\\", "/") + "\n";
    }

    /** World a in the server folder, b stored with the given marker, and a switch a to b queued. */
    static Path queueSwitch(Path pack, String marker) throws Exception {
        var dir = install(pack);
        Files.writeString(Files.createDirectories(pack.resolve("world")).resolve("marker"), "a");
        var worlds = pack.resolve(".madsi/worlds");
        Files.writeString(Files.createDirectories(worlds.resolve("b/files/world")).resolve("marker"), marker);
        Files.writeString(worlds.resolve("active"), "a");
        Files.writeString(dir.resolve("launched"), "a");
        Files.writeString(worlds.resolve("switch.properties"),
                "from=a\nto=b\nfromBase=\ntoBase=\nphase=queued\nsep=/\nworlds=world\npack=\nmadsi=false\n");
        return dir;
    }

    /** Runs java with the given arguments in the server folder, as the host would, and returns its exit code. */
    int start(Path pack, String... line) throws Exception {
        var command = new ArrayList<>(List.of(JAVA));
        command.addAll(List.of(line.length == 0 ? new String[] {"-jar", "server.jar", "nogui"} : line));
        var process = new ProcessBuilder(command).directory(pack.toFile()).redirectErrorStream(true)
                .redirectOutput(Redirect.appendTo(pack.resolve("out.log").toFile())).start();
        launcherPid = process.pid();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the launcher didn't end");
        return process.exitValue();
    }

    static Properties ran(Path pack) {
        return Launcher.load(pack.resolve("ran.properties"));
    }

    @Test
    void startsTheServerInThisJvmOrInAChildForANewerJava(@TempDir Path pack) throws Exception {
        install(pack);
        assertEquals(0, start(pack, "-jar", "server.jar", "nogui", "--port", "25566"));
        var seen = ran(pack);
        assertEquals("1", seen.getProperty("launcher"));
        assertEquals("true", seen.getProperty("agent"));
        assertEquals("nogui --port 25566", seen.getProperty("args"));
        assertEquals(Long.toString(launcherPid), seen.getProperty("pid"));

        // The active world's runtime needs a newer Java: a child JVM gets the server jar, without
        // the host's memory flags.
        runtime(pack, "w", "fabric-26.1-0.17.3", newerJava());
        Files.writeString(pack.resolve(".madsi/worlds/active"), "w");
        assertEquals(0, start(pack, "-Xms1100m", "-jar", "server.jar", "nogui"));
        seen = ran(pack);
        assertEquals(Long.toString(launcherPid), seen.getProperty("parent"));
        assertEquals("1", seen.getProperty("launcher"));
        assertEquals(Integer.toString(FEATURE), seen.getProperty("hostJava"));
        assertEquals("-Xms1100m", seen.getProperty("memFlag"));
        assertFalse(List.of(seen.getProperty("flags").split(" ")).contains("-Xms1100m"), seen.getProperty("flags"));
        assertEquals("true", seen.getProperty("agent"));
        assertEquals("nogui", seen.getProperty("args"));
    }

    @Test
    void finishesAQueuedSwitchBeforeTheServerStarts(@TempDir Path pack) throws Exception {
        var dir = queueSwitch(pack, "b");
        assertEquals(0, start(pack));
        assertEquals("b\n", Files.readString(pack.resolve("runs")));
        assertEquals("b", Files.readString(pack.resolve(".madsi/worlds/active")));
        assertEquals("a", Files.readString(pack.resolve(".madsi/worlds/a/files/world/marker")));
        assertFalse(Files.exists(pack.resolve(".madsi/worlds/switch.properties")));
        assertEquals("b", Launcher.read(dir.resolve("unverified")));

        // The switched world got past startup, so the next start clears its trial.
        assertEquals(0, start(pack));
        assertFalse(Files.exists(dir.resolve("unverified")));
        assertFalse(Files.exists(dir.resolve("failed.properties")));
    }

    @Test
    void aWorldTakingAnothersPlaceTakesItsQueuedSwitchAlong(@TempDir Path pack) throws Exception {
        queueSwitch(pack, "b");
        // b was left to take c's place when the last run stopped.
        var worlds = pack.resolve(".madsi/worlds");
        Files.writeString(Files.createDirectories(worlds.resolve("c/files/world")).resolve("marker"), "c");
        Files.writeString(worlds.resolve("takeover.properties"), "old=c\nby=b\n");
        assertEquals(0, start(pack));
        assertEquals("b\n", Files.readString(pack.resolve("runs")));
        assertEquals("c", Launcher.read(worlds.resolve("active")));
        assertFalse(Files.exists(worlds.resolve("b")));
    }

    @Test
    void revertsASwitchedWorldAfterItsSecondFailedStart(@TempDir Path pack) throws Exception {
        var dir = queueSwitch(pack, "bad");
        Files.writeString(Files.createDirectories(pack.resolve("logs")).resolve("latest.log"), "Loading\nCrashed: boom\n");
        assertEquals(3, start(pack));
        assertEquals(3, start(pack));
        assertEquals("1", Launcher.load(dir.resolve("attempt.properties")).getProperty("tries"));
        assertEquals("b", Launcher.read(pack.resolve(".madsi/worlds/active")));
        assertEquals(0, start(pack));
        assertEquals("bad\nbad\na\n", Files.readString(pack.resolve("runs")));
        var failed = Launcher.load(dir.resolve("failed.properties"));
        assertEquals("b", failed.getProperty("world"));
        assertEquals("true", failed.getProperty("rolledBack"));
        assertEquals("a", failed.getProperty("back"));
        assertEquals("Loading\nCrashed: boom", failed.getProperty("log"));
        assertEquals("a", Launcher.read(pack.resolve(".madsi/worlds/active")));
        assertEquals("bad", Files.readString(pack.resolve(".madsi/worlds/b/files/world/marker")));
        assertFalse(Files.exists(dir.resolve("unverified")));
    }

    @Test
    void retriesAFailingSwitchInAChildJvmWithinOneStart(@TempDir Path pack) throws Exception {
        var dir = queueSwitch(pack, "bad");
        runtime(pack, "b", "fabric-26.1-0.17.3", newerJava());
        // Two child starts of b fail, the switch is undone, and a starts in this JVM.
        assertEquals(0, start(pack));
        assertEquals("bad\nbad\na\n", Files.readString(pack.resolve("runs")));
        assertEquals(Long.toString(launcherPid), ran(pack).getProperty("pid"));
        assertEquals("a", Launcher.load(dir.resolve("failed.properties")).getProperty("back"));
    }

    @Test
    void writesTheRunScriptForAnArgsFileAndPutsTheHostsBack(@TempDir Path pack) throws Exception {
        var dir = install(pack);
        var host = "#!/bin/sh\njava -Xmx2G -jar server.jar nogui \"$@\"\n";
        Files.writeString(pack.resolve("run.sh"), host);
        Files.writeString(dir.resolve("original/run.sh"), host);
        runtime(pack, "n", "neoforge-1.21.10-21.10.64", "args=.madsi/launch/runtimes/neoforge-1.21.10-21.10.64/unix_args.txt\n");
        Files.writeString(pack.resolve(".madsi/worlds/active"), "n");
        assertEquals(0, start(pack));
        assertEquals("#!/usr/bin/env sh\n# Written by Madsi: the first line starts the Madsi launcher, NeoForge's starter reads the second.\n"
                + "MADSI_JAVA='java'; exec \"$MADSI_JAVA\" -Xmx2G -jar .madsi/launch/launcher.jar \"$@\"\n"
                + "java @.madsi/launch/runtimes/neoforge-1.21.10-21.10.64/unix_args.txt \"$@\"\n", Files.readString(pack.resolve("run.sh")));
        assertTrue(Files.isExecutable(pack.resolve("run.sh")));
        assertTrue(Files.exists(dir.resolve(Launcher.SCRIPT_HASH)));

        // The world now runs the original runtime, which has no args file.
        Files.delete(pack.resolve(".madsi/worlds/n/runtime.properties"));
        assertEquals(0, start(pack));
        assertEquals(host, Files.readString(pack.resolve("run.sh")));
    }

    @Test
    void anEditedRunScriptOnlyHasItsArgsFileRepointed(@TempDir Path pack) throws Exception {
        var dir = Files.createDirectories(pack.resolve(".madsi/launch"));
        // Madsi wrote a script once, and the user has changed it since.
        Files.writeString(dir.resolve(Launcher.SCRIPT_HASH), "0".repeat(64));
        var script = pack.resolve("run.sh");
        Files.writeString(script, "#!/bin/sh\n# mine\njava -Xmx4G @user_jvm_args.txt @libraries/old/unix_args.txt \"$@\"\n");
        assertTrue(Launcher.writeRunScript(pack, dir, "new/unix_args.txt"));
        assertEquals("#!/bin/sh\n# mine\njava -Xmx4G @user_jvm_args.txt @new/unix_args.txt \"$@\"\n", Files.readString(script));
        Files.writeString(script, "#!/bin/sh\njava -jar server.jar\n");
        assertFalse(Launcher.writeRunScript(pack, dir, "new/unix_args.txt"));
        assertEquals("#!/bin/sh\njava -jar server.jar\n", Files.readString(script));
    }

    @Test
    void picksTheJarToStartAndRefusesAMissingOne(@TempDir Path pack) throws Exception {
        var dir = install(pack);
        Files.writeString(dir.resolve("setup.properties"), "style=manual\nslot=server.jar\njar=.madsi/launch/original/server.jar\n");
        // A manual slot holding the launcher is never started; one the user put a server jar in is.
        assertEquals(".madsi/launch/original/server.jar", Launcher.runtimeFor(pack, dir, null).getProperty("jar"));
        Files.copy(serverJar, pack.resolve("server.jar"), StandardCopyOption.REPLACE_EXISTING);
        assertEquals("server.jar", Launcher.runtimeFor(pack, dir, "w").getProperty("jar"));
        // An id reaching out of the runtimes folder is refused, even where a file waits for it.
        Files.createDirectories(dir.resolve("runtimes"));
        Files.writeString(dir.resolve("runtime.properties"), "jar=server.jar\n");
        Files.writeString(Files.createDirectories(pack.resolve(".madsi/worlds/w")).resolve("runtime.properties"), "runtime=..\n");
        assertTrue(Launcher.runtimeFor(pack, dir, "w").isEmpty());

        // A world whose runtime isn't installed isn't started.
        Files.writeString(pack.resolve(".madsi/worlds/active"), "w");
        Files.writeString(pack.resolve(".madsi/worlds/w/runtime.properties"), "runtime=paper-1.21.10-100\n");
        assertEquals(1, start(pack, "-jar", ".madsi/launch/launcher.jar"));
        assertFalse(Files.exists(pack.resolve("runs")));
        assertTrue(Files.readString(pack.resolve("out.log")).contains("The launcher has no server to start"));
        assertNull(Launcher.read(dir.resolve("booted")));
    }
}
