/*
 * Checks JarHasher's cached and uncached hashing: the name, SHA-512 and SHA-1 triple, a fresh hash
 * once a file is rewritten under the same name, and null for a missing file.
 */
package link.madsi.core.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarHasherTest {

    @Test
    void hashesByNameSha512Sha1AndRehashesASwappedJar(@TempDir Path tmp) throws Exception {
        Path jar = Files.writeString(tmp.resolve("a.jar"), "abc");
        assertArrayEquals(new String[] {"a.jar",
                "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                        + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                "a9993e364706816aba3e25717850c26c9cd0d89d"}, JarHasher.hashCached(jar));
        // Both the content and the modified time change, two seconds later, while the name stays,
        // and the cached SHA-512 must follow the new content.
        FileTime same = Files.getLastModifiedTime(jar);
        Files.writeString(jar, "abd");
        Files.setLastModifiedTime(jar, FileTime.fromMillis(same.toMillis() + 2000));
        assertEquals(JarHasher.hash(jar)[1], JarHasher.hashCached(jar)[1], "a jar swapped under the same name");
        assertNull(JarHasher.hash(tmp.resolve("missing.jar")));
        assertNull(JarHasher.hashCached(tmp.resolve("missing.jar")));
    }
}
