package link.madsi.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public final class FileReplace {

    private FileReplace() {}

    /**
     * Five delays, so up to six move attempts and about 1.55 s of sleeping (50+100+200+400+800 ms)
     * before giving up.
     */
    private static final long[] BACKOFF_MS = {50, 100, 200, 400, 800};

    /**
     * Moves {@code source} over {@code target}, atomically where the filesystem allows it.
     * A refused move ({@link FileSystemException}) is retried with increasing delays; a
     * {@link NoSuchFileException} propagates immediately.
     *
     * <p>After the last attempt the refusal surfaces as an {@link IOException} naming the target.
     */
    public static void move(Path source, Path target) throws IOException {
        int attempt = 0;
        while (true) {
            try {
                try {
                    Files.move(source, target,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    // Without atomic support the target is still replaced, but not necessarily
                    // atomically; a refusal here is retried like any other.
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (NoSuchFileException e) {
                // NoSuchFileException is a FileSystemException, so this catch must stay ahead of
                // the next one or a missing source would be retried.
                throw e;   // a missing source is not retried
            } catch (FileSystemException e) {
                // attempt counts the sleeps already taken; once all five are used, the next
                // refusal ends the loop.
                if (attempt == BACKOFF_MS.length)
                    throw new IOException("Couldn't replace " + target + ": " + e.getMessage(), e);
                try {
                    Thread.sleep(BACKOFF_MS[attempt++]);
                } catch (InterruptedException interrupted) {
                    // Restore the interrupt flag so callers still see the interruption after the
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted replacing " + target);
                }
            }
        }
    }

    // Creates the temp file with the execute bit set before the content is written.
    public static final Prepare EXECUTABLE = temp -> { Files.createFile(temp); temp.toFile().setExecutable(true); };

    /** Steps run on the temp file before its content is written. */
    @FunctionalInterface
    public interface Prepare {
        void prepare(Path temp) throws IOException;
    }

    /**
     * Writes {@code bytes} over {@code target}. See {@link #write(Path, byte[], Prepare)}.
     */
    public static void write(Path target, byte[] bytes) throws IOException {
        write(target, bytes, temp -> {});
    }

    /**
     * Writes {@code bytes} over {@code target} via an adjacent temp file – prepare, write,
     * force, move, then sync the parent directory.
     * <ul>
     * <li>{@code target} is only replaced once the temp file is fully written;</li>
     * <li>the temp file is removed when anything fails, so a refused write leaves the
     *     original untouched.</li>
     * </ul>
     */
    public static void write(Path target, byte[] bytes, Prepare prepare) throws IOException {
        write(target, new ByteArrayInputStream(bytes), prepare);
    }

    /** Copies {@code source} over {@code target}, down the same road. */
    public static void copy(Path source, Path target, Prepare prepare) throws IOException {
        try (InputStream in = Files.newInputStream(source)) {
            write(target, in, prepare);
        }
    }

    private static void write(Path target, InputStream in, Prepare prepare) throws IOException {
        // toAbsolutePath keeps getParent non-null for a bare file name such as "level.dat".
        Files.createDirectories(target.toAbsolutePath().getParent());
        // The temp file sits beside the target, e.g. "level.dat.madsi-tmp", so the move stays
        // within one directory and can be atomic.
        Path temp = target.resolveSibling(target.getFileName() + ".madsi-tmp");
        try {
            // Cleared before prepare so a preparer that creates the file, like EXECUTABLE, doesn't
            // find one already there.
            Files.deleteIfExists(temp);   // leftover temp file
            prepare.prepare(temp);

            // CREATE covers preparers that make no file; TRUNCATE_EXISTING drops anything already
            // in a file they made.
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // The stream is read to its end but not closed here; the caller owns it.
                in.transferTo(Channels.newOutputStream(channel));
                channel.force(true);            // data on disk before the rename
            }

            move(temp, target);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a failing preparer also gets its temp file
            // removed.
            try {
                Files.deleteIfExists(temp);     // a failed write leaves nothing behind
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        // the rename is a directory update
        sync(target.toAbsolutePath().getParent());
    }

    /**
     * Forces {@code path} to disk. Directories are skipped on Windows, and a directory that
     * can't be opened or forced is ignored; a file's failure propagates.
     */
    public static void sync(Path path) throws IOException {
        // Directories are opened for READ, since they can't be opened for writing; regular files
        // are opened for WRITE.
        boolean dir = Files.isDirectory(path);
        if (dir && System.getProperty("os.name", "").startsWith("Windows")) return;
        try (FileChannel channel = FileChannel.open(path,
                dir ? StandardOpenOption.READ : StandardOpenOption.WRITE)) {
            channel.force(true);
        } catch (IOException e) {
            if (!dir) throw e;
        }
    }

}
