package link.madsi.core.launch;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import link.madsi.core.util.FileReplace;
import link.madsi.core.world.WorldFiles;
import link.madsi.core.world.WorldSwap;

/**
 * Starts the server: finishes a pending world switch, then starts the jar the active world's
 * runtime names, in this JVM or, when it needs a newer Java, in a child JVM.
 */
public final class Launcher {

    /**
     * Set once the launcher has started the server, in this JVM or the child's.
     */
    public static final String PROPERTY = "madsi.launcher";

    /**
     * The launcher's directory under the server directory.
     */
    static final String DIR = ".madsi/launch";
    /**
     * How the launcher was installed and what it starts.
     */
    static final String SETUP = "setup.properties";
    /**
     * The last boot started, so the one after it can verify it.
     */
    static final String ATTEMPT = "attempt.properties";
    /**
     * The token of the last boot that got past startup.
     */
    static final String BOOTED = "booted";
    /**
     * The world the last boot ran as.
     */
    static final String LAUNCHED = "launched";
    /**
     * The world switched to but not yet seen booting.
     */
    static final String UNVERIFIED = "unverified";
    /**
     * Why the world switched to didn't start, written after it failed twice.
     */
    static final String FAILED = "failed.properties";
    /**
     * The installed runtimes, each in a folder with its runtime.properties.
     */
    static final String RUNTIMES = "runtimes";
    /**
     * Where the host's original run script is kept.
     */
    public static final String ORIGINAL = "original";
    /**
     * Whether the server runs on Windows, which picks the run script.
     */
    public static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");
    /**
     * The host's run script, rewritten to start the launcher.
     */
    static final String RUN_SCRIPT = WINDOWS ? "run.bat" : "run.sh";
    /**
     * The host's Java feature version, passed to a child JVM.
     */
    public static final String HOST_JAVA = "madsi.hostJava";
    /**
     * The host's memory flag the child doesn't get, or empty.
     */
    public static final String HOST_MEMORY_FLAG = "madsi.hostMemoryFlag";
    /**
     * The host's java binary, passed to a child JVM.
     */
    static final String HOST_JAVA_PATH = "madsi.hostJavaPath";
    private static final Pattern XMS = Pattern.compile("^-Xms(\\d+)([kKmMgG]?)$");
    private static final long PINNED_XMS = 1L << 30;
    /**
     * Held back from the host's max heap for the launcher's own JVM while a child runs.
     */
    private static final long CHILD_RESERVE_MB = 320;

    private static volatile Instrumentation inst;
    private static volatile Process child;
    private static volatile boolean stopping;
    private static boolean stopHooked;
    /**
     * The hash of the run script Madsi last wrote.
     */
    static final String SCRIPT_HASH = "run-script.sha256";

    /**
     * Whether the launcher starts the next boot of the server in serverDir.
     */
    public static boolean willTakeNextStart(Path serverDir) {
        Properties setup = WorldFiles.loadProperties(serverDir.resolve(DIR).resolve(SETUP));
        var style = setup.getProperty("style");
        if (style == null) return false;
        // Set in a JVM the launcher started, so its next start goes through the launcher too.
        if (System.getProperty(PROPERTY) != null) return true;
        // A manual install is only taken when this JVM was started by the launcher; otherwise it
        // must have been installed after this JVM started.
        return !"manual".equals(style)
                && WorldFiles.millis(setup, "installedAt") > ManagementFactory.getRuntimeMXBean().getStartTime();
    }

    private Launcher() {
    }

    public static void agentmain(String args, Instrumentation instrumentation) {
        inst = instrumentation;
    }

    /**
     * @param args the server's arguments
     */
    public static void main(String[] args) throws Throwable {
        // The server directory is the working directory.
        Path pack = Path.of("").toAbsolutePath().normalize();
        Path dir = pack.resolve(DIR);
        int strikes;
        Properties runtime;
        Path boot;
        while (true) {
            strikes = checkLastStart(pack, dir);

            WorldSwap.run(pack, false);
            // Checked after WorldSwap.run, which has just tried to finish or undo a switch.
            if (switchStuck(pack)) {
                System.err.println("[Madsi] A world switch couldn't be finished or put back (see above), so the server isn't started with half its files moved. Start it again to retry.");
                System.exit(1);
            }
            var world = WorldSwap.activeId(pack);
            var launched = read(dir.resolve(LAUNCHED));
            // UNVERIFIED is only written when the active world differs from the last one launched,
            // that is, right after a switch; an unchanged world is never put on trial.
            if (world != null && launched != null && !launched.equals(world)) {
                write(dir.resolve(UNVERIFIED), world);
            }
            if (world != null) write(dir.resolve(LAUNCHED), world);

            var attempt = new Properties();
            attempt.setProperty("world", world == null ? "" : world);
            attempt.setProperty("token", UUID.randomUUID().toString());
            attempt.setProperty("tries", Integer.toString(strikes));
            // Stored before the server starts, so the next run can tell from BOOTED whether this
            // token got past startup.
            WorldFiles.storeProperties(dir.resolve(ATTEMPT), attempt);
            System.setProperty("madsi.attempt", attempt.getProperty("token"));

            runtime = runtimeFor(pack, dir, world);
            var bootName = runtime.getProperty("jar");
            boot = bootName == null ? null : pack.resolve(bootName).normalize();
            if (boot == null || !Files.isRegularFile(boot)) {
                System.err.println("[Madsi] The launcher has no server to start: "
                        + (boot == null ? dir.resolve(SETUP) + " names none." : boot + " is missing."));
                System.exit(1);
            }

            var argsFile = runtime.getProperty("args");
            // With an args file the script is rewritten to point NeoForge's starter at it; without
            // one the host's original comes back.
            if (argsFile != null)
                writeRunScript(pack, dir, argsFile);
            else restoreRunScript(pack, dir);

            var javaPath = runtime.getProperty("java");
            // A javaMajor of 0, the default, never needs a child JVM; a non-number throws.
            int major = Integer.parseInt(runtime.getProperty("javaMajor", "0"));
            if (javaPath == null && major > Runtime.version().feature())
                javaPath = read(dir.resolve("java").resolve(Integer.toString(major)).resolve("java.path"));
            if (javaPath == null && major > Runtime.version().feature()) {
                System.err.println("[Madsi] This world needs Java " + major + ", and the server runs Java "
                        + Runtime.version().feature() + ". Set your host's Java to " + major + ".");
                System.exit(1);
            }
            // Runs here when no java is named, or when the runtime's Java is no newer than this
            // JVM's.
            if (javaPath == null || major <= Runtime.version().feature())
                break;
            int code = runChild(pack.resolve(javaPath).toString(), boot, args, attempt.getProperty("token"));
            // Exits with the child's code when it ended cleanly, when this JVM is shutting down,
            // or when the world isn't a freshly switched one still failing its first start;
            // otherwise the loop runs again and checkLastStart counts the failure.
            if (code == 0 || stopping || !onTrial(dir, world, attempt.getProperty("token")))
                System.exit(code);
            System.err.println("[Madsi] The world didn't start; trying again.");
        }
        var base = runtime.getProperty("base");
        System.setProperty(PROPERTY, "1");
        runHere(boot, base == null ? boot.getParent() : pack.resolve(base).normalize(), args);
    }

    /**
     * On trial means the world is the unverified switch and this attempt's token hasn't been
     * recorded as booted.
     */
    static boolean onTrial(Path dir, String world, String token) {
        return world != null && world.equals(read(dir.resolve(UNVERIFIED)))
                && !token.equals(read(dir.resolve(BOOTED)));
    }

    /**
     * Looks at how the last boot went: one that got past startup clears its attempt, and a world
     * switched to that didn't start twice is reverted and recorded in the failure file.
     *
     * @return the tries to record for this boot's attempt
     */
    static int checkLastStart(Path pack, Path dir) throws IOException {
        var attempt = load(dir.resolve(ATTEMPT));
        var tried = attempt.getProperty("world", "");
        // No attempt file, or one without a world, counts nothing.
        if (tried.isEmpty()) return 0;
        if (attempt.getProperty("token", "").equals(read(dir.resolve(BOOTED)))) {
            if (tried.equals(read(dir.resolve(UNVERIFIED)))) Files.deleteIfExists(dir.resolve(UNVERIFIED));
            Files.deleteIfExists(dir.resolve(ATTEMPT));
            return 0;
        }
        // A failed boot of a world that isn't a fresh switch is not counted.
        if (!tried.equals(read(dir.resolve(UNVERIFIED)))) return 0;
        var strikes = Integer.parseInt(attempt.getProperty("tries", "0")) + 1;
        // The first failure of a switched world is recorded as tries=1 and retried; the second
        // (tries=1 becomes 2) reverts the switch. So a new world gets exactly two starts.
        if (strikes < 2) return strikes;
        var record = new Properties();
        record.setProperty("world", tried);
        record.setProperty("at", Long.toString(System.currentTimeMillis()));
        // The log tail is taken before the revert changes any files.
        record.setProperty("log", tail(pack.resolve("logs").resolve("latest.log"), 40));
        var switched = WorldSwap.revert(pack, tried);
        record.setProperty("rolledBack", Boolean.toString(switched));
        if (switched) {
            record.setProperty("back", WorldSwap.activeId(pack));
            // Matches LAUNCHED to the restored world, so main doesn't take it for a new switch and
            // mark it unverified.
            write(dir.resolve(LAUNCHED), WorldSwap.activeId(pack));
        }
        WorldFiles.storeProperties(dir.resolve(FAILED), record);
        Files.deleteIfExists(dir.resolve(UNVERIFIED));
        Files.deleteIfExists(dir.resolve(ATTEMPT));
        System.err.println("[Madsi] " + (switched
                ? "The world switched to didn't start twice, so the one before it is back."
                : "The world didn't start twice, and there was no switch to undo."));
        return 0;
    }

    /**
     * The runtime the world runs under: the setup for the original one, with a manually placed
     * jar taken as the jar, the installed runtime's properties otherwise, and empty properties
     * for a malformed runtime id.
     */
    public static Properties runtimeFor(Path pack, Path dir, String world) {
        var runtime = world == null ? new Properties()
                : load(pack.resolve(".madsi").resolve("worlds").resolve(world).resolve("runtime.properties"));
        var id = runtime.getProperty("runtime", ORIGINAL);
        if (ORIGINAL.equals(id)) {
            var setup = load(dir.resolve(SETUP));
            var slot = setup.getProperty("slot");
            var jar = slot == null ? null : pack.resolve(slot).normalize();
            // The slot jar must be inside the pack, exist, and not be this launcher, so the
            // launcher never starts itself.
            if ("manual".equals(setup.getProperty("style"))
                    && jar != null && jar.startsWith(pack)
                    && Files.isRegularFile(jar) && !isLauncher(jar))
                setup.setProperty("jar", slot);
            return setup;
        }
        // Keeps the id a single folder name under runtimes: no separators, and no leading dot, so
        // ".." can't reach outside it.
        if (id.matches("[A-Za-z0-9._+-]{1,80}") && !id.startsWith("."))
            return load(dir.resolve(RUNTIMES).resolve(id).resolve("runtime.properties"));
        return new Properties();
    }

    /**
     * Writes a run script whose first java line starts the launcher with the host's java and
     * flags, and whose last points NeoForge's starter at the given args file.
     *
     * @param argsFile the args file NeoForge's starter reads
     * @return false when an edited script names no args file to point at argsFile
     */
    static boolean writeRunScript(Path pack, Path dir, String argsFile) throws IOException {
        var setup = load(dir.resolve(SETUP));
        var original = raw(dir.resolve(ORIGINAL).resolve(RUN_SCRIPT));
        var java = hostJava(original);
        // Splitting empty flags gives one empty token, dropped below.
        var args = new ArrayList<>(List.of(setup.getProperty("flags", "").split(" ")));
        // Host flags already in the setup's flags aren't added twice.
        for (var h : hostFlags(original)) if (!args.contains(h)) args.add(h);
        args.removeIf(String::isEmpty);
        var user = Files.exists(pack.resolve("user_jvm_args.txt")) ? "@user_jvm_args.txt " : "";
        var jar = String.join(" ", args) + (args.isEmpty() ? "" : " ")
                + "-jar " + DIR + "/launcher.jar";
        // On Windows the @exit line ends the batch file with the launcher's code, and in sh exec
        // replaces the shell, so the last java line never runs; it is there only for NeoForge's
        // starter to read.
        return putRunScript(pack, dir, (WINDOWS
                        ? "@echo off\r\n@REM Written by Madsi: the next line starts the Madsi launcher, NeoForge's starter reads the last.\r\n@\"" + java + "\" " + jar + " %*\r\n@exit /b %errorlevel%\r\njava " + user + "@" + argsFile + " %*\r\n"
                        : "#!/usr/bin/env sh\n# Written by Madsi: the first line starts the Madsi launcher, NeoForge's starter reads the second.\nMADSI_JAVA='" + java + "'; exec \"$MADSI_JAVA\" " + jar + " \"$@\"\n"
                                + "java " + user + "@" + argsFile + " \"$@\"\n")
                .getBytes(StandardCharsets.UTF_8), argsFile);
    }

    /**
     * Gives the pack's run script back as the host installed it.
     */
    static void restoreRunScript(Path pack, Path dir) throws IOException {
        var saved = dir.resolve(ORIGINAL).resolve(RUN_SCRIPT);
        if (!Files.isRegularFile(saved)) return;
        var bytes = Files.readAllBytes(saved);
        putRunScript(pack, dir, bytes, argsFile(new String(bytes, StandardCharsets.UTF_8)));
    }

    /**
     * Whether a jar's Main-Class is this launcher.
     */
    static boolean isLauncher(Path jar) {
        try (var f = new JarFile(jar.toFile())) {
            return Launcher.class.getName().equals(f.getManifest().getMainAttributes().getValue("Main-Class"));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Puts bytes on the run script when Madsi may rewrite it; a script edited by someone else only
     * has its args file pointed at argsFile.
     *
     * @param argsFile the args file to point an edited script at, or null to leave it alone
     * @return false when an edited script names no args file
     */
    private static boolean putRunScript(Path pack, Path dir, byte[] bytes, String argsFile) throws IOException {
        var file = pack.resolve(RUN_SCRIPT);
        var on = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        var mine = bytes;
        boolean own = writable(dir, on);
        if (!own) {
            // No args file to point at, so an edited script is left alone and counts as done.
            if (argsFile == null) return true;
            var repointed = withArgs(new String(on, StandardCharsets.UTF_8), argsFile);
            if (repointed == null) {
                System.err.println("[Madsi] " + RUN_SCRIPT + " was edited and names no args file, so NeoForge's starter can't be pointed at @" + argsFile + ". Put that line back, or delete the script.");
                return false;
            }
            mine = repointed.getBytes(StandardCharsets.UTF_8);
        }
        // Written only when the bytes differ.
        if (on == null || !Arrays.equals(on, mine))
            FileReplace.write(file, mine, FileReplace.EXECUTABLE);
        // The hash is only kept for a script Madsi owns; after an edited script gets its args file
        // repointed it still fails the hash, so it stays treated as edited.
        if (own && !sha256(mine).equals(read(dir.resolve(SCRIPT_HASH))))
            write(dir.resolve(SCRIPT_HASH), sha256(mine));
        return true;
    }

    /**
     * Whether Madsi may rewrite a run script whose bytes are on: none at all, one matching the
     * kept hash, or, without a hash, one Madsi wrote or the host's saved original.
     */
    private static boolean writable(Path dir, byte[] on) throws IOException {
        if (on == null) return true;
        var sha = read(dir.resolve(SCRIPT_HASH));
        // Once a hash is kept it alone decides; the marker text and the saved original only count
        // before Madsi has written a hash.
        if (sha != null) return sha.equals(sha256(on));
        var saved = dir.resolve(ORIGINAL).resolve(RUN_SCRIPT);
        return new String(on, StandardCharsets.UTF_8).contains("Written by Madsi")
                || Files.isRegularFile(saved) && Arrays.equals(on, Files.readAllBytes(saved));
    }

    /**
     * Whether an edited run script keeps NeoForge's starter from being pointed at the world's args file.
     */
    public static boolean runScriptBlocks(Path pack, String world) {
        var dir = pack.resolve(DIR);
        var args = runtimeFor(pack, dir, world).getProperty("args");
        var file = pack.resolve(RUN_SCRIPT);
        if (args == null || !Files.isRegularFile(file)) return false;
        try {
            var bytes = Files.readAllBytes(file);
            // Blocks only when Madsi can't rewrite the script and it names no args file to
            // repoint.
            return !writable(dir, bytes)
                    && withArgs(new String(bytes, StandardCharsets.UTF_8), args) == null;
        } catch (IOException e) {
            // An unreadable script isn't reported as blocking.
            return false;
        }
    }

    /**
     * Hands the run script back: one Madsi owns becomes the saved original, or is deleted without
     * one; an edited one loses Madsi's lines and is pointed at startedWith when given.
     */
    static void giveBackRunScript(Path pack, Path dir, String startedWith) throws IOException {
        var file = pack.resolve(RUN_SCRIPT);
        var on = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        if (on == null || !writable(dir, on)) {
            if (on != null) {
                var text = new String(on, StandardCharsets.UTF_8);
                var kept = new StringBuilder();
                boolean afterLauncher = false;
                // Splits after each newline, keeping terminators, so the kept lines join back into
                // the same bytes.
                for (var line : text.split("(?<=\n)")) {
                    boolean jar = line.contains("-jar " + DIR + "/launcher.jar");
                    // Drops the launcher line, marker lines, and an @exit right after the launcher
                    // line; afterLauncher only looks one line back.
                    if (!jar && !line.contains("Written by Madsi")
                            && !(afterLauncher && line.strip().startsWith("@exit")))
                        kept.append(line);
                    afterLauncher = jar;
                }
                var restored = startedWith == null ? kept.toString()
                        : Objects.requireNonNullElse(withArgs(kept.toString(), startedWith), kept.toString());
                if (!restored.equals(text))
                    FileReplace.write(file, restored.getBytes(StandardCharsets.UTF_8), FileReplace.EXECUTABLE);
            }
        } else if (Files.isRegularFile(dir.resolve(ORIGINAL).resolve(RUN_SCRIPT)))
            restoreRunScript(pack, dir);
        else Files.delete(file);
        // Without the hash the script is no longer taken as Madsi's.
        Files.deleteIfExists(dir.resolve(SCRIPT_HASH));
    }

    /**
     * The arguments in a line that runs java or java.exe, directly or through exec.
     *
     * @return what the java executable is followed by, or null for a line that runs anything else
     */
    private static List<String> javaArgs(String line) {
        // A leading @ is the batch echo-off prefix.
        var tokens = tokens(line.strip().replaceFirst("^@", ""));
        if (!tokens.isEmpty() && tokens.get(0).equals("exec"))
            tokens = tokens.subList(1, tokens.size());
        if (tokens.isEmpty()) return null;
        var executable = unquote(tokens.get(0));
        // Keeps the name after the last / or \ (lastIndexOf -1 keeps all), lowercased:
        // "C:\jdk\bin\JAVA.EXE" gives "java.exe".
        executable = executable.substring(Math.max(executable.lastIndexOf('/'),
                executable.lastIndexOf('\\')) + 1).toLowerCase(Locale.ROOT);
        if (!executable.equals("java") && !executable.equals("java.exe")) return null;
        return tokens.subList(1, tokens.size());
    }

    /**
     * Whether a world switch is left unfinished, its journal in any phase but queued.
     */
    static boolean switchStuck(Path pack) {
        var journal = WorldSwap.journal(pack);
        return journal != null && !"queued".equals(journal.getProperty("phase"));
    }

    private static final Pattern JAVA_PATH = Pattern.compile("[\\w./\\\\:@+ -]+");

    /**
     * The java binary the host's run script names on its first java line, this process's own when
     * the script names it through a variable, and plain java when there is none or it holds
     * characters a path doesn't.
     */
    static String hostJava(String script) {
        if (script == null) return "java";
        for (var line : script.split("\\R")) {
            var flags = javaArgs(line);
            if (flags == null) continue;
            var tokens = tokens(line.strip().replaceFirst("^@", ""));
            // javaArgs returned non-null, so after "exec" there is at least one token at index 1.
            var java = unquote(tokens.get(tokens.get(0).equals("exec") ? 1 : 0));
            // A variable like $JAVA or %JAVA% can't be resolved here; a child uses the host's path
            // passed to it, this JVM its own command.
            if (java.contains("$") || java.contains("%"))
                java = System.getProperty(HOST_JAVA_PATH, ProcessHandle.current().info()
                        .command().orElse("java"));
            // JAVA_PATH admits no quotes, $ or %, so the value can sit inside the script's quotes
            // without ending them or expanding.
            return JAVA_PATH.matcher(java).matches() ? java : "java";
        }
        return "java";
    }

    /**
     * The JVM flags on the host script's first java line, up to its jar, classpath, args file or
     * first non-flag, leaving out user_jvm_args.txt, variables and Madsi's own properties.
     */
    static List<String> hostFlags(String script) {
        if (script == null || script.contains("Written by Madsi")) return List.of();
        for (var line : script.split("\\R")) {
            var flags = javaArgs(line);
            if (flags == null) continue;
            var kept = new ArrayList<String>();
            for (var token : flags) {
                var flag = unquote(token);
                // Flags end at the jar, classpath, an args file, a non-flag or shell syntax: "java
                // -Xmx4G @user_jvm_args.txt @a_args.txt" keeps only -Xmx4G.
                if (flag.equals("-jar") || flag.equals("-cp") || flag.equals("-classpath")
                        || !(flag.startsWith("-") || flag.startsWith("@")) || isArgsFile(token)
                        // A token with shell syntax ends the flags.
                        || SHELL_META.matcher(token).find())
                    break;
                if (flag.equals("@user_jvm_args.txt")) continue;
                // Variables can't be carried over, and -Dmadsi. properties are added by the
                // launcher itself, so neither is baked into the script.
                if (flag.contains("$") || flag.contains("%") || flag.startsWith("-Dmadsi."))
                    continue;
                kept.add(token);
            }
            return kept;
        }
        return List.of();
    }

    private static final Pattern SHELL_META = Pattern.compile("[;&|<>()`^]");

    /**
     * Whether a token is an @..._args.txt file other than user_jvm_args.txt.
     */
    private static boolean isArgsFile(String token) {
        var path = unquote(token);
        return path.startsWith("@") && path.endsWith("_args.txt")
                && !path.endsWith("user_jvm_args.txt");
    }

    /**
     * The first args file a java line of the script names, without its @, or null.
     */
    static String argsFile(String script) {
        for (var line : script.split("\\R")) {
            var args = javaArgs(line);
            if (args != null)
                for (var token : args)
                    if (isArgsFile(token)) return unquote(token).substring(1);
        }
        return null;
    }

    /**
     * The script with its first args file replaced by @name, every other byte left as written,
     * or null for a script naming no args file.
     */
    static String withArgs(String script, String name) {
        int at = 0;
        // at counts the characters of earlier lines with their terminators, so at + span is the
        // token's offset in the whole script.
        for (var line : script.split("(?<=\n)")) {
            var token = javaArgs(line) == null ? null
                    : javaArgs(line).stream().filter(Launcher::isArgsFile).findFirst().orElse(null);
            if (token != null) {
                int span = line.indexOf(token);
                // The whole token, quotes included, becomes @name; everything around it is kept.
                return script.substring(0, at + span) + "@" + name
                        + script.substring(at + span + token.length());
            }
            at += line.length();
        }
        return null;
    }

    /**
     * Splits a line at whitespace outside quotes, keeping the quotes in the tokens.
     */
    private static List<String> tokens(String line) {
        var tokens = new ArrayList<String>();
        var token = new StringBuilder();
        char quote = 0;
        // The other quote kind inside quotes is literal; there are no escapes.
        for (char c : line.toCharArray()) {
            if (quote == 0 && Character.isWhitespace(c)) {
                if (token.length() > 0) tokens.add(token.toString());
                token.setLength(0);
            } else {
                if (quote == 0 && (c == '"' || c == '\''))
                    quote = c;
                else if (c == quote)
                    quote = 0;
                token.append(c);
            }
        }
        if (token.length() > 0) tokens.add(token.toString());
        return tokens;
    }

    /**
     * Drops every quote character from a token.
     */
    private static String unquote(String token) {
        // Drops inner quote characters too.
        return token.replace("\"", "").replace("'", "");
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the server jar in this JVM: adds it and the existing files its Class-Path names,
     * resolved against root, to the system class loader, runs its Launcher-Agent-Class, then
     * calls its Main-Class.
     */
    static void runHere(Path boot, Path root, String[] args) throws Throwable {
        var jar = new JarFile(boot.toFile());
        var manifest = jar.getManifest().getMainAttributes();
        // inst must already have been set by agentmain; this appends to the system class loader
        // through it.
        inst.appendToSystemClassLoaderSearch(jar);

        var path = new StringBuilder(boot.toString());
        String classPath = manifest.getValue("Class-Path");
        if (classPath != null) {
            // Class-Path entries resolve against root, the runtime's base or the jar's folder;
            // missing files are skipped.
            for (var name : classPath.trim().split("\\s+")) {
                var lib = root.resolve(name).normalize();
                if (!Files.isRegularFile(lib)) continue;
                inst.appendToSystemClassLoaderSearch(new JarFile(lib.toFile()));
                path.append(File.pathSeparator).append(lib);
            }
        }
        // Updated so code reading java.class.path sees the server jar and the libraries actually
        // added.
        System.setProperty("java.class.path", path.toString());
        var loader = ClassLoader.getSystemClassLoader();

        var agent = manifest.getValue("Launcher-Agent-Class");
        if (agent != null) {
            // The server's agent gets this launcher's Instrumentation and empty args; agentmain is
            // preferred, premain is the fallback.
            var agentClass = Class.forName(agent, true, loader);
            Method agentMethod;
            try {
                agentMethod = agentClass.getDeclaredMethod("agentmain", String.class, Instrumentation.class);
            } catch (NoSuchMethodException none) {
                agentMethod = agentClass.getDeclaredMethod("premain", String.class, Instrumentation.class);
            }
            agentMethod.setAccessible(true);
            agentMethod.invoke(null, "", inst);
        }

        var main = Class.forName(manifest.getValue("Main-Class"), true, loader).getDeclaredMethod("main", String[].class);
        main.setAccessible(true);
        // The cast passes the array as the single argument instead of spreading it as varargs.
        main.invoke(null, (Object) args);
    }

    /**
     * Runs the server jar in a child JVM under the given java, with the host's JVM flags less its
     * memory ones and AlwaysPreTouch, and a max heap of the host's less a reserve.
     *
     * @return the child's exit code
     */
    static int runChild(String java, Path boot, String[] args, String attempt) throws Exception {
        var command = new ArrayList<String>();
        command.add(java);
        // Memory flags, RAMPercentage, agents and AlwaysPreTouch are dropped, so the child's heap
        // is set only by the -Xmx below.
        for (var flag : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (!flag.startsWith("-Xmx") && !flag.startsWith("-Xms") && !flag.contains("RAMPercentage")
                    && !flag.startsWith("-javaagent") && !flag.contains("AlwaysPreTouch"))
                command.add(flag);
        // The child's max heap in MiB is the host's less 320, at least 512: a host max of 8192
        // gives -Xmx7872M, one of 600 gives -Xmx512M.
        command.add("-Xmx" + Math.max(512, Runtime.getRuntime().maxMemory() / (1024 * 1024) - CHILD_RESERVE_MB) + "M");
        command.add("-D" + PROPERTY + "=1");
        command.add("-D" + HOST_JAVA + "=" + Runtime.version().feature());
        ProcessHandle.current().info().command()
                .ifPresent(c -> command.add("-D" + HOST_JAVA_PATH + "=" + c));
        var memFlag = memoryProblem(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-D" + HOST_MEMORY_FLAG + "=" + (memFlag == null ? "" : memFlag));
        command.add("-Dmadsi.attempt=" + attempt);
        command.add("-jar");
        command.add(boot.toString());
        command.addAll(Arrays.asList(args));

        var process = new ProcessBuilder(command).inheritIO().start();
        child = process;
        // Hooked once across loop retries; the hook reads the volatile child, so it stops
        // whichever child is running last.
        if (!stopHooked) {
            stopHooked = true;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                stopping = true;
                var running = child;
                // Off Windows the child is asked to stop; on Windows it is only waited for.
                if (!WINDOWS) running.destroy();
                try {
                    // Waits up to 110 seconds for the child to stop, then kills it.
                    if (!running.waitFor(110, TimeUnit.SECONDS))
                        running.destroyForcibly();
                } catch (InterruptedException e) {
                }
            }, "Madsi-Launcher-Stop"));
        }
        return process.waitFor();
    }

    /**
     * The first flag that pins memory, -XX:+AlwaysPreTouch or an -Xms of 1 GiB or more, or null.
     */
    public static String memoryProblem(List<String> flags) {
        for (var flag : flags) {
            if (flag.equals("-XX:+AlwaysPreTouch")) return flag;
            var xms = XMS.matcher(flag);
            if (!xms.matches()) continue;
            long n = Long.parseLong(xms.group(1));
            long bytes = switch (xms.group(2).toLowerCase(Locale.ROOT)) {
                case "k" -> n * 1024;
                case "m" -> n * 1024 * 1024;
                case "g" -> n * 1024 * 1024 * 1024;
                default -> n;
            };
            // 1 GiB or more counts as pinned: -Xms1024m is 1073741824 bytes and is returned,
            // -Xms512M is not.
            if (bytes >= PINNED_XMS) return flag;
        }
        return null;
    }

    /**
     * The last lines of a file, read from its final 64 KiB, or empty when it can't be read.
     */
    static String tail(Path file, int lines) {
        try (var channel = Files.newByteChannel(file)) {
            // Reads at most the final 64 KiB; an empty file gives an empty buffer and an empty
            // string.
            var buffer = ByteBuffer.allocate((int) Math.min(channel.size(), 64L * 1024));
            channel.position(channel.size() - buffer.capacity());
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
            }
            var text = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8).split("\r?\n");
            return String.join("\n", Arrays.asList(text).subList(Math.max(0, text.length - lines), text.length));
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    static Properties load(Path file) {
        return WorldFiles.loadProperties(file);
    }

    static String read(Path file) {
        String text = raw(file);
        // Trimmed so a trailing newline doesn't break comparisons with ids and tokens.
        return text == null ? null : text.trim();
    }

    /**
     * The file's whole text, untrimmed, or null when it can't be read.
     */
    static String raw(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return null;
        }
    }

    static void write(Path file, String text) throws IOException {
        FileReplace.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
