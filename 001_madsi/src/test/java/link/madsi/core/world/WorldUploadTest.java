/*
 * Tests how WorldUpload.extract finds the level in an uploaded zip, renames its folders to the
 * server's world names, and refuses zips it can't place. Each extract call zips the entries with
 * TestServer.zip and unpacks them into its own subfolder of the JUnit temp dir.
 */
package link.madsi.core.world;

import static org.junit.jupiter.api.Assertions.*;


import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldUploadTest {
    @TempDir
    Path dir;

    private List<String> extract(Map<String, String> entries, String into) throws IOException {
        Path zip = dir.resolve(into + ".zip");
        Files.write(zip, TestServer.zip(entries));
        return WorldUpload.extract(zip, dir.resolve(into));
    }

    @Test
    void extractTakesTheLevelAsWorldWithItsDimensions() throws Exception {
        Map<String, String> paper = new LinkedHashMap<>();
        paper.put("saves/survival_nether/level.dat", "nether");
        paper.put("saves/survival/level.dat", "main");
        paper.put("saves/survival/session.lock", "lock");
        paper.put("saves/survival_the_end/DIM1/e.mca", "end");
        paper.put("saves/other/level.dat", "other");
        paper.put("__MACOSX/saves/level.dat", "junk");
        paper.put("readme.txt", "loose");
        // survival holds the level, so its _nether and _the_end siblings become world_nether and
        // world_the_end, even the end without a level.dat of its own; __MACOSX, loose files and
        // the second level, other, are left out.
        assertEquals(List.of("world_nether", "world", "world_the_end"), extract(paper, "a"));
        assertEquals("main", Files.readString(dir.resolve("a/world/level.dat")));
        assertFalse(Files.exists(dir.resolve("a/world/session.lock")));
        assertFalse(Files.exists(dir.resolve("a/other")));

        // A level at the zip's root is the world itself.
        assertEquals(List.of("world"), extract(Map.of("level.dat", "root", "region/r.mca", "r"), "b"));
        assertTrue(Files.exists(dir.resolve("b/world/region/r.mca")));

        // A zip with no level.dat anywhere has no world to take.
        assertThrows(IOException.class, () -> extract(Map.of("world/region/r.mca", "r"), "c"));
        // An entry that climbs out of the target folder fails the whole upload, and nothing lands
        // beside it in the temp dir.
        assertThrows(IOException.class, () -> extract(Map.of("level.dat", "x", "../evil", "x"), "d"));
        assertFalse(Files.exists(dir.resolve("evil")));
    }

}
