package link.madsi.core.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import link.madsi.core.util.FileReplace;

/**
 * Replaces one config file after it passes every check: containment under the
 * config dir, the deny-set, the hard-link refusal, the version tag, the file's
 * charset and size, and the {@link Validator}. The original is backed up first.
 */
public final class ConfigWriter {

    /** Checks the content of a file kind before it is written. */
    public interface Validator {
        boolean supports(String kind);
        /** null = valid; otherwise the reason it is not. */
        String check(String kind, String content);

        /**
         * Checks the change from {@code current} to {@code next} of the file
         * whose basename is {@code name}. null = allowed.
         */
        default String checkChange(String name, String current, String next) {
            return null;
        }
    }

    /**
     * {@code error} is null on success, and {@code tag} is then the tag of the
     * file as written.
     */
    public record Outcome(String error, String detail, String tag) {
        static Outcome fail(String error, String detail) { return new Outcome(error, detail, null); }
    }

    /**
     * Kinds accepted without a validator of their own, but only when the
     * client asserts the same kind.
     */
    static final Set<String> BOT_CHECKED = Set.of("toml", "yaml");

    static final int BACKUPS_KEPT = 50;
    /** Total size the backup folder is kept under. */
    static final long BACKUP_BYTES = 20L * 1024 * 1024;

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final DenySet deny;
    private final Validator validator;
    private final Path backupDir;
    /**
     * Keyed by the resolved path, so two names for one file share a lock. Entries are never
     * removed.
     */
    private final ConcurrentHashMap<Path, Object> locks = new ConcurrentHashMap<>();

    public ConfigWriter(DenySet deny, Validator validator, Path backupDir) {
        this.deny = deny; this.validator = validator; this.backupDir = backupDir;
    }

    public Outcome write(ConfigRoot root, Path target, String rel, String kind,
                         String expectedTag, String newText, String assertedKind) {
        Path real;
        // toRealPath follows symlinks and fails on a missing file, so this only replaces a file
        // that already exists; the io error comes before any other check.
        try { real = target.toRealPath(); } catch (IOException e) { return Outcome.fail("io", e.getMessage()); }

        // Containment is checked on the resolved path.
        if (!real.startsWith(root.dir())) return Outcome.fail("outside", null);
        if (deny.denies(real)) return Outcome.fail("protected", null);
        try {
            // A link count above 1 means the same file has another name, which the containment and
            // deny checks never saw.
            Object links = Files.getAttribute(real, "unix:nlink", LinkOption.NOFOLLOW_LINKS);
            // Where the unix link count is unavailable, this check is skipped.
            if (links instanceof Integer n && n > 1) return Outcome.fail("hardlinked", null);
        } catch (UnsupportedOperationException | IllegalArgumentException | IOException ignored) {}

        // One lock per file, so writes to the same file are serialized.
        Object gate = locks.computeIfAbsent(real, k -> new Object());
        synchronized (gate) {
            try {
                byte[] existing = Files.readAllBytes(real);
                ConfigText current = ConfigText.decode(existing);

                // Checked inside the lock: of two writers sending the same tag, the second sees
                // the first's new tag and gets stale.
                if (!current.tag().equals(expectedTag)) return Outcome.fail("stale", current.tag());
                // The file keeps its existing charset, so the text must fit it.
                if (!current.charset().newEncoder().canEncode(newText))
                    return Outcome.fail("invalid",
                        "The file is " + current.charset().name() + " and cannot hold some of these characters.");

                byte[] encoded = current.encode(newText);
                // 1 MiB cap on the written file.
                if (encoded.length > ConfigScan.MAX_BYTES) return Outcome.fail("too_large", null);

                boolean own = validator.supports(kind);
                // A bot-checked kind passes only if the client asserts the same kind; kind toml
                // with asserted yaml is refused.
                if (!own && !(BOT_CHECKED.contains(kind) && kind.equals(assertedKind)))
                    return Outcome.fail("unsupported", null);

                String problem = own ? validator.check(kind, newText) : null;
                // The change rules run for every accepted kind, bot-checked ones too, but only
                // after the content check has passed.
                if (problem == null) problem = validator.checkChange(real.getFileName().toString(), current.text(), newText);
                if (problem != null) return Outcome.fail("invalid", problem);

                // If the backup throws, the file is not replaced.
                backup(rel, existing);
                replace(real, encoded);
                // The returned tag comes from the bytes read back after the replace.
                return new Outcome(null, null, ConfigText.tag(Files.readAllBytes(real)));
            } catch (IOException e) {
                return Outcome.fail("io", e.getMessage());
            }
        }
    }

    /**
     * Replaces the file through {@link FileReplace}, giving the temporary copy
     * the original's attributes, permissions and ownership first.
     */
    public static void replace(Path target, byte[] bytes) throws IOException {
        FileReplace.write(target, bytes, tmp -> {
            Files.copy(target, tmp, StandardCopyOption.COPY_ATTRIBUTES);
            copyOwnership(target, tmp);
        });
    }

    private static void copyOwnership(Path from, Path to) {
        PosixFileAttributeView view = Files.getFileAttributeView(to, PosixFileAttributeView.class);
        // Non-POSIX file systems have no such view, so this step is skipped there.
        if (view == null) return;
        try {
            PosixFileAttributes attrs = Files.readAttributes(from, PosixFileAttributes.class);
            view.setPermissions(attrs.permissions());
            view.setOwner(attrs.owner());
            view.setGroup(attrs.group());
        } catch (IOException | UnsupportedOperationException | SecurityException ignored) {}
    }

    /**
     * Saves the original bytes, then deletes older backups beyond
     * BACKUPS_KEPT files or BACKUP_BYTES in total, oldest first.
     */
    void backup(String rel, byte[] original) throws IOException {
        Files.createDirectories(backupDir);
        // UTC stamp to the millisecond, then the name with unsafe characters as underscores: "my
        // config.toml" becomes "…_my_config.toml".
        String name = STAMP.format(LocalDateTime.now(ZoneOffset.UTC)) + "_"
            + rel.replaceAll("[^A-Za-z0-9._-]", "_");
        Path keep = backupDir.resolve(name);
        Files.write(keep, original);

        List<Path> older;
        try (Stream<Path> s = Files.list(backupDir)) {
            // The new backup is left out of the list, so it is never deleted, even when it alone
            // exceeds BACKUP_BYTES.
            older = s.filter(p -> Files.isRegularFile(p) && !p.equals(keep))
                .sorted(Comparator.comparingLong(ConfigWriter::mtime).thenComparing(p -> p.getFileName().toString()).reversed())
                .toList();
        }

        long used = Files.size(keep);
        // The new backup counts as one, so older[0..48] are kept and older[49] onward deleted.
        // used keeps growing past deletions, so once it exceeds BACKUP_BYTES every older file is
        // deleted.
        for (int i = 0; i < older.size(); i++) {
            used += Files.size(older.get(i));
            if (i + 1 >= BACKUPS_KEPT || used > BACKUP_BYTES) Files.deleteIfExists(older.get(i));
        }
    }

    private static long mtime(Path p) {
        // An unreadable time sorts as oldest, so that file is deleted first.
        try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0L; }
    }
}
