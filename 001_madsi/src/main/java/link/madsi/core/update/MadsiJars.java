package link.madsi.core.update;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import link.madsi.core.MadsiCore;
import link.madsi.core.util.JarHasher;

/**
 * Looking at other Madsi jars next to this one, without trusting their names
 * or their file timestamps.
 *
 * <p>So a jar is never taken for what its name says. Who it is, and
 * which Madsi it reports, are read out of its own bytes and then handed
 * to {@link UpdateChecker#compareSemver}. A file merely named
 * {@code Madsi-Fabric-9.9.9-master.jar} is not 9.9.9, and an upgrade must
 * not be allowed to get rid of the jar that actually runs.
 */
final class MadsiJars {

    private MadsiJars() {}

    private static final Gson GSON = new Gson();

    /** The class whose presence makes a jar Madsi's own. */
    private static final String CORE_CLASS = "link/madsi/core/MadsiCore.class";

    /**
     * Cap on a descriptor's size; this keeps one pathological or
     * hostile entry from being inflated into memory.
     */
    private static final long MAX_DESCRIPTOR_BYTES = 1L << 20;

    /**
     * What {@link #sweep} found. {@code anchored} says whether the
     * running jar could be read at all — without a trustworthy version
     * for it, nothing else is touched. {@code removed} are the
     * superseded jars that were deleted; {@code left} are the ones
     * that are not superseded (or were not deleted).
     */
    record Sweep(boolean anchored, List<Path> removed, List<Path> left) {
        static Sweep unanchored() {
            return new Sweep(false, List.of(), List.of());
        }
    }

    /**
     * How many superseded jars a sweep deletes at once. A folder with
     * more duplicates than this gets a warning, not a demolition.
     */
    static final int MAX_REMOVALS = 8;

    /**
     * The version a Madsi jar declares about itself, or {@code null}
     * when {@code jar} is not one, its descriptor is unreadable, it
     * declares no version, or it does not belong to {@code loader}.
     *
     * <p>{@code loader} qualifies the answer: inside a Fabric install only
     * Fabric build jars count, so a sibling NeoForge jar left in the folder
     * is not something the sweep may call superseded (or delete).
     *
     * <p>Nothing about the jar is trusted before being opened: the
     * descriptor has to parse as the mod's own, or the version proves
     * nothing. A jar that is not Madsi's, or that declares no version,
     * is invisible to every decision made from the answer.
     */
    static String declaredVersion(Path jar, String loader) {
        try {
            // With NOFOLLOW_LINKS a symbolic link is not a regular file. A link is therefore never
            // judged, and so never deleted by sweep.
            if (jar == null || loader == null
                    || !Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)
                    || !jar.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                return null;
            }
            String descriptor;
            String loaderClass;
            switch (loader) {
                case "fabric" -> {
                    descriptor = "fabric.mod.json";
                    loaderClass = "link/madsi/fabric/MadsiFabricMod.class";
                }
                case "neoforge" -> {
                    descriptor = "META-INF/neoforge.mods.toml";
                    loaderClass = "link/madsi/neoforge/MadsiNeoForgeMod.class";
                }
                // An unknown loader gets no version, so sweep ends unanchored and removes nothing.
                default -> {
                    return null;
                }
            }
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                // Both classes must be present. A jar built for the other loader lacks this
                // loader's class and is invisible here.
                if (zip.getEntry(CORE_CLASS) == null
                        || zip.getEntry(loaderClass) == null) return null;
                String text = read(zip, descriptor);
                if (text == null) return null;
                String version = descriptor.endsWith(".json")
                        ? fabricVersion(text) : neoForgeVersion(text);
                return versioned(version) ? version : null;
            }
        } catch (Throwable t) {
            // declaredVersion must not take the caller down with it: its
            // whole contract is to come back with a value or with "unknown".
            return null;
        }
    }

    /**
     * Deletes the Madsi jars that {@code currentJar} supersedes, looking in
     * its own folder only. {@code otherJar} is a second sanctioned location,
     * and is never touched here.
     *
     * <p>On {@code loader} (else nothing is removed), a sibling goes only
     * when its own bytes declare the same project and either report a
     * strictly older version, or report the same version and are a
     * byte-identical copy of the running jar. Everything else is left
     * alone and named in the log: "cannot prove it is superseded" is
     * never a licence to delete.
     *
     * <p>Past {@link #MAX_REMOVALS} nothing is removed, so the user makes
     * the decision.
     */
    static Sweep sweep(Path currentJar, Path otherJar, String loader, boolean apply) {
        String current = declaredVersion(currentJar, loader);
        // Without a readable version for the running jar there is nothing to compare against, so
        // nothing in the folder is examined.
        if (current == null) return Sweep.unanchored();
        Path folder = currentJar.getParent();
        // A bare file name has no parent, and the sweep does not guess a folder for it.
        if (folder == null) return Sweep.unanchored();

        List<Path> superseded = new ArrayList<>();
        List<Path> left = new ArrayList<>();
        try (var stream = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path sibling : stream) {
                // The running jar and otherJar are skipped even when reached through another
                // spelling or a link.
                if (sameFile(sibling, currentJar) || sameFile(sibling, otherJar)) continue;
                String version = declaredVersion(sibling, loader);
                // Foreign jars and jars of the other loader are in neither list.
                if (version == null) continue;
                int order = UpdateChecker.compareSemver(version, current);
                // A newer version, or the same version with different bytes, always goes to left;
                // only the two cases here count as superseded.
                if (order < 0 || (order == 0 && identicalBytes(sibling, currentJar))) {
                    superseded.add(sibling);
                    MadsiCore.LOGGER.info("[Madsi] Superseded Madsi jar in {}: {} (v{}), keeping v{}.",
                            folder.getFileName(), sibling.getFileName(), version, current);
                } else {
                    left.add(sibling);
                    MadsiCore.LOGGER.warn("[Madsi] Another Madsi jar sits beside this one: {} (v{}) "
                            + "next to v{}. Not removing it: only a build this one "
                            + "supersedes is removed.",
                            sibling.getFileName(), version, current);
                }
            }
        } catch (Exception e) {
            // An unreadable folder proves nothing, so nothing is removed.
            MadsiCore.LOGGER.warn("[Madsi] Couldn't check {} for duplicate Madsi jars: {}",
                    folder, e.getMessage());
            // A failure partway through drops every verdict made so far. Only the jars already
            // judged not superseded are reported.
            return new Sweep(true, List.of(), left);
        }

        // The limit is all-or-nothing: with 9 superseded jars, none is deleted and all 9 are
        // reported in left.
        if (superseded.size() > MAX_REMOVALS) {
            MadsiCore.LOGGER.warn("[Madsi] {} superseded Madsi jars in {}, more than the {} this "
                    + "will remove at once. Removing none of them; clear the folder by "
                    + "hand.", superseded.size(), folder, MAX_REMOVALS);
            left.addAll(superseded);
            return new Sweep(true, List.of(), left);
        }
        if (!apply) {
            // Dry run: nothing is deleted, and the individual lines in the
            // log say which jars would have gone.
            left.addAll(superseded);
            return new Sweep(true, List.of(), left);
        }

        List<Path> removed = new ArrayList<>();
        for (Path jar : superseded) {
            // Check again right before deleting: if the jar has changed
            // since it was judged, the verdict no longer holds.
            if (declaredVersion(jar, loader) == null) {
                MadsiCore.LOGGER.warn("[Madsi] {} changed while being checked; leaving it.",
                        jar.getFileName());
                left.add(jar);
                continue;
            }
            try {
                // Files.delete throws if the jar is already gone or locked, and the jar is then
                // reported as left.
                Files.delete(jar);
                removed.add(jar);
                MadsiCore.LOGGER.info("[Madsi] Removed superseded jar {}.", jar.getFileName());
            } catch (Exception e) {
                left.add(jar);
                MadsiCore.LOGGER.warn("[Madsi] Couldn't remove {} ({}): delete it by hand.",
                        jar.getFileName(), e.getMessage());
            }
        }
        return new Sweep(true, removed, left);
    }

    /**
     * Whether the version has a digit before any build metadata. This is
     * the floor under {@link #declaredVersion}: an unrecognisable version
     * is treated as no version, not as a very old one.
     */
    private static boolean versioned(String version) {
        if (version == null || version.isBlank()) return false;
        int plus = version.indexOf('+');
        // Build metadata after '+' does not count: "abc+1" is unversioned, while "1.2.0+build" is
        // versioned.
        String core = plus >= 0 ? version.substring(0, plus) : version;
        for (int i = 0; i < core.length(); i++) {
            if (Character.isDigit(core.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Two paths for the same file, by the filesystem's own answer
     * when it gives one: a link or a differently-spelled absolute path
     * to the running jar must not get it deleted as a duplicate.
     */
    private static boolean sameFile(Path a, Path b) {
        if (a == null || b == null) return false;
        try {
            return Files.isSameFile(a, b);
        } catch (Exception e) {
            // This fallback applies when the filesystem cannot answer, for example for a missing
            // file. It compares normalized absolute paths without resolving links.
            return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
        }
    }

    /**
     * Byte equality by hash. An unreadable file answers false and is
     * never deleted for it.
     */
    private static boolean identicalBytes(Path a, Path b) {
        String[] ha = JarHasher.hash(a);
        String[] hb = JarHasher.hash(b);
        // If either hash could not be produced, the answer is false, so a same-version sibling is
        // kept.
        return ha != null && hb != null && ha[1].equals(hb[1]);
    }

    private static String read(ZipFile zip, String entryName) throws IOException {
        ZipEntry entry = zip.getEntry(entryName);
        // The declared size is attacker-controlled: it gates a bounded
        // read below, where the real bytes are what get counted.
        if (entry == null || entry.getSize() > MAX_DESCRIPTOR_BYTES) return null;
        try (InputStream in = zip.getInputStream(entry)) {
            // The bytes actually read stop at 1 MiB even when the declared size is unknown (-1)
            // and passes the gate. Longer content is truncated and then fails to parse or parses
            // as a prefix.
            return new String(in.readNBytes((int) MAX_DESCRIPTOR_BYTES), StandardCharsets.UTF_8);
        }
    }

    private static String fabricVersion(String json) {
        // Malformed JSON, or an id or version that is not a plain value, throws here.
        // declaredVersion turns that into null. The id must be exactly "madsi".
        JsonObject descriptor = GSON.fromJson(json, JsonObject.class);
        if (descriptor == null || !descriptor.has("id")
                || !"madsi".equals(descriptor.get("id").getAsString())) return null;
        return descriptor.has("version") ? descriptor.get("version").getAsString() : null;
    }

    /**
     * Minimal reader for the mod id and version under {@code [[mods]]},
     * instead of a full TOML parser.
     */
    private static String neoForgeVersion(String toml) {
        boolean inMods = false, madsi = false;
        String version = null;
        for (String raw : toml.split("\\R")) {
            String trimmed = raw.trim();
            // Any table header closes the current block. The first [[mods]] block naming madsi
            // wins, and a header spelled "[[ mods ]]" is not recognised.
            if (trimmed.startsWith("[")) {
                if (inMods && madsi) return version;
                inMods = trimmed.equals("[[mods]]");
                madsi = false;
                version = null;
                continue;
            }
            if (!inMods) continue;
            String v = tomlString(trimmed, "modId");
            // If a block names several modIds, the last one decides.
            if (v != null) madsi = "madsi".equals(v);
            v = tomlString(trimmed, "version");
            if (v != null) version = v;
        }
        return madsi ? version : null;
    }

    private static String tomlString(String line, String key) {
        // The key must stand alone before '=', so a line such as versionRange = "[1,)" is not read
        // as version.
        if (!line.startsWith(key)) return null;
        int eq = line.indexOf('=');
        if (eq < 0 || !line.substring(0, eq).trim().equals(key)) return null;
        // Only a double-quoted value is read, up to its next quote: version = "1.2.3" # note gives
        // "1.2.3". Unquoted or single-quoted values give null.
        int open = line.indexOf('"', eq);
        int close = open < 0 ? -1 : line.indexOf('"', open + 1);
        return close < 0 ? null : line.substring(open + 1, close);
    }
}
