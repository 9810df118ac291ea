package link.madsi.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A jar's identity as the dashboard knows it: {@code [0]} the file name,
 * {@code [1]} the SHA-512 and {@code [2]} the SHA-1, both lowercase hex.
 */
public final class JarHasher {

    private JarHasher() {}

    /** One cached result, valid while the file keeps its size and modification time. */
    private record Entry(long size, long modified, String[] hashes) {}

    private static final Map<Path, Entry> CACHE = new ConcurrentHashMap<>();

    /** Hashes {@code jar} now; {@code null} when it can't be read. */
    public static String[] hash(Path jar) {
        try (InputStream in = Files.newInputStream(jar)) {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                sha512.update(buf, 0, n);
                sha1.update(buf, 0, n);
            }
            HexFormat hex = HexFormat.of();
            return new String[] {String.valueOf(jar.getFileName()),
                    hex.formatHex(sha512.digest()), hex.formatHex(sha1.digest())};
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Like {@link #hash}, but reuses the last result for the same path while
     * its size and modification time are unchanged, so a jar swapped under
     * the same name is hashed again.
     */
    public static String[] hashCached(Path jar) {
        Path key = jar.toAbsolutePath().normalize();
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(key, BasicFileAttributes.class);
        } catch (IOException e) {
            CACHE.remove(key);
            return null;
        }
        Entry known = CACHE.get(key);
        long modified = attrs.lastModifiedTime().toMillis();
        if (known != null && known.size() == attrs.size() && known.modified() == modified) {
            return known.hashes().clone();
        }
        String[] fresh = hash(key);
        if (fresh == null) {
            CACHE.remove(key);
            return null;
        }
        fresh[0] = String.valueOf(jar.getFileName());
        CACHE.put(key, new Entry(attrs.size(), modified, fresh.clone()));
        return fresh;
    }
}
