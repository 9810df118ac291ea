package link.madsi.core.update;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import link.madsi.core.MadsiCore;
import link.madsi.core.util.FileReplace;
import link.madsi.core.world.WorldFiles;
import link.madsi.core.world.WorldStore;

/**
 * Modpacks: downloads one into a parked world's pack folder, or stages one
 * for the live server under {@code .madsi/pack/} and puts it into the server
 * folders at the next stop or boot.
 *
 * <p>A stage is a Modrinth pack index: {@code {"name", "files": [{"path",
 * "downloads": [url], "hashes": {"sha512"}, "env": {"server"}}], "mrpack":
 * {"url", "sha512"}}}; the optional {@code mrpack} is the pack file itself,
 * whose {@code overrides/} and {@code server-overrides/} are taken too. Every
 * file must lie in one of the pack folders ({@link WorldFiles#packDirs}) and
 * come from a pinned host with its SHA-512.
 *
 * <p>The live pack: files download into {@code .madsi/pack/files.part/},
 * which becomes {@code files/} once complete, and then {@code plan.json} is
 * written. Applying moves the server's pack folders into a kept bundle
 * ({@code .madsi/removed-mods/<stamp>-pack/}), moves the staged files in,
 * stamps {@code .madsi/pack/applied} and drops the plan.
 */
public final class PackInstaller {

    private PackInstaller() {}

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /** The pack folders of a modded server; packs don't target Paper. */
    private static final List<String> DIRS = WorldFiles.packDirs("fabric");

    /** The plan of a live pack: its name, when it was staged, and the apply's progress. */
    record Plan(String name, long stagedAt, String state, String kept) {
        Plan with(String newState, String newKept) {
            return new Plan(name, stagedAt, newState, newKept);
        }
    }

    /** The running download: the pack folder it writes into, and whether it was cancelled. */
    private record Job(Path into, boolean live, AtomicBoolean cancelled) {}

    private static final AtomicReference<Job> RUNNING = new AtomicReference<>();

    static Path packDir(Path root) {
        return root.resolve(".madsi").resolve("pack");
    }

    /**
     * Starts downloading a pack in the background: into {@code packDir}, or,
     * when it is null, staged for the live server. Returns null once started,
     * otherwise {@code "busy"} (another pack is downloading), {@code "pending"}
     * (a live pack, a world switch or a restore with a pack is waiting) or
     * {@code "bad_request"}.
     */
    public static String stage(Path gameDir, JsonObject stage, Path packDir, String userAgent) {
        Path root = gameDir.toAbsolutePath().normalize();
        List<String[]> files = files(stage);
        String[] mrpack = files == null ? null : mrpack(stage);
        if (files == null || mrpack != null && mrpack.length == 0) return "bad_request";
        boolean live = packDir == null;
        Path into = live ? packDir(root).resolve("files.part") : packDir.toAbsolutePath().normalize();
        Job job = new Job(into, live, new AtomicBoolean());
        synchronized (WorldStore.PACK_SWAP) {
            if (live && (livePending(root) || ModInstaller.queuedSwap(root) != null)) return "pending";
            if (!RUNNING.compareAndSet(null, job)) return "busy";
        }
        String name = stage.has("name") && stage.get("name").isJsonPrimitive()
                ? stage.get("name").getAsString() : "modpack";
        Thread t = new Thread(() -> {
            try {
                download(root, job, name, files, mrpack, userAgent);
            } finally {
                RUNNING.set(null);
            }
        }, "Madsi-Modpack");
        t.setDaemon(true);
        t.start();
        return null;
    }

    /** Whether a pack download writes into the pack of world {@code worldId}. */
    public static boolean writing(Path gameDir, String worldId) {
        Job job = RUNNING.get();
        if (job == null || job.live() || worldId == null) return false;
        Path root = gameDir.toAbsolutePath().normalize();
        return job.into().startsWith(root.resolve(".madsi").resolve("worlds").resolve(worldId));
    }

    /** True while a pack for the live server downloads or waits to go in. */
    public static boolean livePending(Path gameDir) {
        Job job = RUNNING.get();
        return job != null && job.live()
                || Files.exists(packDir(gameDir.toAbsolutePath().normalize()).resolve("plan.json"));
    }

    /** Drops the live pack that waits or downloads; null, or {@code "io"}. */
    public static String cancel(Path gameDir) {
        Path dir = packDir(gameDir.toAbsolutePath().normalize());
        synchronized (WorldStore.PACK_SWAP) {
            Job job = RUNNING.get();
            if (job != null && job.live()) job.cancelled().set(true);
            Plan plan = readPlan(dir);
            // Once the apply has begun it is finished, never undone.
            if (plan != null && plan.state() != null) return "pending";
            try {
                Files.deleteIfExists(dir.resolve("plan.json"));
                WorldFiles.deleteTree(dir.resolve("files"));
                return null;
            } catch (IOException e) {
                return "io";
            }
        }
    }

    // The files a stage lists for a server as {path, url, sha512}; null when one is unusable.
    private static List<String[]> files(JsonObject stage) {
        if (stage == null || !stage.has("files") || !stage.get("files").isJsonArray()) return null;
        List<String[]> out = new ArrayList<>();
        try {
            for (JsonElement e : stage.getAsJsonArray("files")) {
                JsonObject f = e.getAsJsonObject();
                JsonObject env = f.has("env") ? f.getAsJsonObject("env") : null;
                if (env != null && env.has("server") && "unsupported".equals(env.get("server").getAsString()))
                    continue;
                String path = f.get("path").getAsString();
                String sha512 = f.getAsJsonObject("hashes").get("sha512").getAsString();
                String url = null;
                for (JsonElement d : f.getAsJsonArray("downloads"))
                    if (JarDownload.allowedUrl(d.getAsString())) {
                        url = d.getAsString();
                        break;
                    }
                if (url == null || !JarDownload.isSha512(sha512) || !inPack(path)) return null;
                out.add(new String[] {path, url, sha512});
            }
        } catch (RuntimeException e) {
            return null;
        }
        return out;
    }

    // {url, sha512} of the pack file, null when the stage has none, empty when it is unusable.
    private static String[] mrpack(JsonObject stage) {
        if (!stage.has("mrpack")) return null;
        try {
            JsonObject m = stage.getAsJsonObject("mrpack");
            String url = m.get("url").getAsString(), sha512 = m.get("sha512").getAsString();
            return JarDownload.allowedUrl(url) && JarDownload.isSha512(sha512)
                    ? new String[] {url, sha512} : new String[0];
        } catch (RuntimeException e) {
            return new String[0];
        }
    }

    // A relative path below one of the pack folders, with no way out of it.
    private static boolean inPack(String path) {
        if (path == null || path.isEmpty() || path.startsWith("/") || path.contains("\\")) return false;
        Path p = Path.of(path).normalize();
        return !p.startsWith("..") && p.getNameCount() > 1 && DIRS.contains(p.getName(0).toString())
                && p.toString().equals(path);
    }

    private static void download(Path root, Job job, String name, List<String[]> files, String[] mrpack,
            String userAgent) {
        List<Path> placed = new ArrayList<>();
        try {
            if (job.live()) WorldFiles.deleteTree(job.into());
            Files.createDirectories(job.into());
            for (String[] f : files) {
                if (job.cancelled().get()) throw new IOException("cancelled");
                Path target = job.into().resolve(f[0]);
                Path got = JarDownload.fetchVerified(HTTP, f[1], f[2], userAgent, target.getParent(),
                        target.getFileName().toString());
                if (got == null) throw new IOException("the download of " + f[0] + " failed (see the log)");
                Files.move(got, target, StandardCopyOption.REPLACE_EXISTING);
                placed.add(target);
            }
            if (mrpack != null) {
                Path got = JarDownload.fetchVerified(HTTP, mrpack[0], mrpack[1], userAgent,
                        job.into().getParent(), "pack.mrpack");
                if (got == null) throw new IOException("the download of the pack file failed (see the log)");
                try {
                    overrides(got, job.into(), placed);
                } finally {
                    Files.deleteIfExists(got);
                }
            }
            if (job.live()) {
                Path dir = packDir(root);
                synchronized (WorldStore.PACK_SWAP) {
                    if (job.cancelled().get()) throw new IOException("cancelled");
                    WorldFiles.deleteTree(dir.resolve("files"));
                    Files.move(job.into(), dir.resolve("files"));
                    writePlan(dir, new Plan(name, System.currentTimeMillis(), null, null));
                }
            }
            MadsiCore.LOGGER.info("[Madsi] Modpack {} downloaded ({} files){}.", name, placed.size(),
                    job.live() ? "; it goes in at the next restart" : "");
        } catch (IOException | RuntimeException e) {
            MadsiCore.LOGGER.warn("[Madsi] Modpack {} wasn't added: {}", name, e.getMessage());
            try {
                if (job.live()) WorldFiles.deleteTree(job.into());
                else for (Path p : placed) Files.deleteIfExists(p);
            } catch (IOException ignored) {
            }
        }
    }

    // Extracts the pack file's overrides and server-overrides (in that order) into the pack.
    private static void overrides(Path mrpack, Path into, List<Path> placed) throws IOException {
        try (ZipFile zip = new ZipFile(mrpack.toFile())) {
            for (String prefix : List.of("overrides/", "server-overrides/")) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory() || !entry.getName().startsWith(prefix)) continue;
                    String rel = entry.getName().substring(prefix.length());
                    // Files outside the pack folders (a client's options, say) are left out.
                    if (!inPack(rel)) continue;
                    Path out = into.resolve(rel);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                    placed.add(out);
                }
            }
        }
    }

    /**
     * Puts the live pack staged under {@code .madsi/pack/} into the server
     * folders, finishing one an earlier run cut off. The server's own pack
     * folders go to a kept bundle first; token files and Madsi jars stay.
     *
     * @return whether a pack went in now
     */
    public static boolean applyPending(Path gameDir) {
        Path root = gameDir.toAbsolutePath().normalize();
        Path dir = packDir(root);
        Plan plan = readPlan(dir);
        if (plan == null) return false;
        Path files = dir.resolve("files");
        if (!Files.isDirectory(files, LinkOption.NOFOLLOW_LINKS)) {
            MadsiCore.LOGGER.warn("[Madsi] The staged modpack {} has no files; it was dropped.", plan.name());
            deletePlan(dir);
            return false;
        }
        try {
            if (plan.kept() == null) {
                // The bundle is named in the plan before anything moves, so a cut-off run reuses it.
                Path kept = ModLifecycle.newKept(root, "pack", null);
                writePlan(dir, plan = plan.with("clearing", kept.getFileName().toString()));
            }
            Path kept = ModLifecycle.keptDir(root).resolve(plan.kept());
            if ("clearing".equals(plan.state())) {
                WorldFiles.movePack(DIRS, root, kept, false, false);
                writePlan(dir, plan = plan.with("filling", plan.kept()));
            }
            WorldFiles.movePack(DIRS, files, root, true, false);
            ModLifecycle.sealKept(root, kept);
            // Deletes queued for the old pack's mods don't concern the new one.
            ModLifecycle.unqueue(root, null);
            FileReplace.write(dir.resolve("applied"),
                    Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            WorldFiles.deleteTree(files);
            deletePlan(dir);
            MadsiCore.LOGGER.info("[Madsi] Modpack {} is in; the replaced files are kept in .madsi/removed-mods/{}.",
                    plan.name(), plan.kept());
            return true;
        } catch (IOException | RuntimeException e) {
            MadsiCore.LOGGER.error("[Madsi] Modpack {} couldn't go in yet, it is tried again at the next start: {}",
                    plan.name(), e.getMessage());
            return false;
        }
    }

    /** Whether a pack went in at or after {@code epochMillis}. */
    public static boolean appliedSince(Path root, long epochMillis) {
        try {
            Path stamp = packDir(root.toAbsolutePath().normalize()).resolve("applied");
            return Files.isRegularFile(stamp)
                    && Long.parseLong(Files.readString(stamp).trim()) >= epochMillis;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    private static Plan readPlan(Path dir) {
        try {
            return GSON.fromJson(Files.readString(dir.resolve("plan.json")), Plan.class);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void writePlan(Path dir, Plan plan) throws IOException {
        Files.createDirectories(dir);
        FileReplace.write(dir.resolve("plan.json"), GSON.toJson(plan).getBytes(StandardCharsets.UTF_8));
    }

    private static void deletePlan(Path dir) {
        try {
            Files.deleteIfExists(dir.resolve("plan.json"));
        } catch (IOException e) {
            MadsiCore.LOGGER.warn("[Madsi] Couldn't drop the modpack plan: {}", e.getMessage());
        }
    }
}
