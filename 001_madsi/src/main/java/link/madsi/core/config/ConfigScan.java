package link.madsi.core.config;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Walks the config roots for the files the editor lists. A file is listed with a
 * {@code reason} when it must be neither shown nor changed: protected by the
 * {@link DenySet}, a link that leads outside its root, hard-linked, or too large.
 * Madsi's own {@code .madsi} state and temporary files are skipped.
 */
public final class ConfigScan {

    /** Files listed at most over all roots; the scan stops there and says so. */
    static final int MAX_FILES = 500;
    /** Directory depth walked under a plain root; a tier-1 root is read flat. */
    static final int MAX_DEPTH = 4;
    static final long MAX_BYTES = 1048576L;

    /** One listed file. {@code file} is its real path; {@code rel} is relative to the root with '/'. */
    public record Entry(ConfigRoot root, Path file, String rel, String format, long size, long mtime,
                        String reason) {}

    public record Result(List<Entry> entries, boolean truncated) {}

    private ConfigScan() {}

    public static Result scan(List<ConfigRoot> roots, DenySet deny) {
        List<Entry> entries = new ArrayList<>();
        boolean[] truncated = {false};
        for (ConfigRoot root : roots) {
            if (root == null) continue;
            if (entries.size() >= MAX_FILES) { truncated[0] = true; break; }
            int depth = root.tier1() ? 1 : MAX_DEPTH;
            int first = entries.size();
            try {
                Files.walkFileTree(root.dir(), EnumSet.noneOf(FileVisitOption.class), depth,
                        new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        if (!dir.equals(root.dir()) && dir.getFileName().toString().equals(".madsi"))
                            return FileVisitResult.SKIP_SUBTREE;
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        // At the depth limit directories arrive here too; below a plain root a deeper
                        // tree is cut off, while a tier-1 root is flat by design.
                        if (attrs.isDirectory()) {
                            if (!root.tier1() && !file.getFileName().toString().equals(".madsi")) truncated[0] = true;
                            return FileVisitResult.CONTINUE;
                        }
                        Entry e = entry(root, file, deny);
                        if (e == null) return FileVisitResult.CONTINUE;
                        if (entries.size() >= MAX_FILES) {
                            truncated[0] = true;
                            return FileVisitResult.TERMINATE;
                        }
                        entries.add(e);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException | RuntimeException e) {
                // A root that can't be walked lists what was found before the failure.
            }
            // Each root's files in name order, as the walk's order is the file system's.
            entries.subList(first, entries.size()).sort(java.util.Comparator.comparing(Entry::rel));
        }
        return new Result(List.copyOf(entries), truncated[0]);
    }

    /** The entry of a config file, or null when the file is not one the editor lists. */
    private static Entry entry(ConfigRoot root, Path file, DenySet deny) {
        String name = file.getFileName().toString();
        if (name.endsWith(".madsi-tmp")) return null;
        String format = format(name);
        if (format == null) return null;
        String rel = root.dir().relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
        Path real;
        try {
            if (!Files.isRegularFile(file)) return null;
            real = file.toRealPath();
        } catch (IOException | SecurityException e) {
            return null;
        }
        long size = 0, mtime = 0;
        try {
            BasicFileAttributes a = Files.readAttributes(real, BasicFileAttributes.class);
            size = a.size();
            mtime = a.lastModifiedTime().toMillis();
        } catch (IOException ignored) {}
        String reason = null;
        if (!real.startsWith(root.dir())) reason = "outside";
        else if (deny.denies(real)) reason = "protected";
        else if (hardlinked(real)) reason = "hardlinked";
        else if (size > MAX_BYTES) reason = "too_large";
        // An outside link is listed by its name inside the root, never by where it leads.
        return new Entry(root, reason != null && reason.equals("outside") ? file.toAbsolutePath().normalize() : real,
                rel, format, size, mtime, reason);
    }

    private static boolean hardlinked(Path real) {
        try {
            Object links = Files.getAttribute(real, "unix:nlink", LinkOption.NOFOLLOW_LINKS);
            return links instanceof Integer n && n > 1;
        } catch (UnsupportedOperationException | IllegalArgumentException | IOException e) {
            return false;
        }
    }

    /** The format named by a file's extension, or null for files that are not config files. */
    static String format(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        if (dot <= 0) return null;
        return switch (lower.substring(dot + 1)) {
            case "json" -> "json";
            case "json5" -> "json5";
            case "properties" -> "properties";
            case "toml" -> "toml";
            case "yml", "yaml" -> "yaml";
            case "cfg", "conf", "txt" -> lower.substring(dot + 1);
            default -> null;
        };
    }
}
