/*
 * Gathers per-player numbers for a list of requested fields from vanilla stats files and
 * advancement files, merged with values the caller already stores. collect lists candidate file
 * names, takes a bounded batch after a resume cursor, and decides for each player whether to emit
 * it; a stats file is opened only when the stored values lack a field. readStatsObject and pick
 * stream that file and keep just the categories and keys that fileKey derives from the fields,
 * while countAdvancements tallies completed entries on its own. The returned Collected carries the
 * emitted players and the cursor to pass back as afterFile on the next call.
 */
package link.madsi.core.stats;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects vanilla stats and advancement counts from the per-player JSON files in one pass.
 */
public final class StatFileReader {

    private static final Logger LOGGER = LoggerFactory.getLogger("madsi");

    /** The field name for the count of completed advancements. */
    public static final String ADVANCEMENTS_KEY = "madsi/advancements";

    private StatFileReader() {
    }

    /**
     * @param players each {@code {uuid,name,stats:{id:n}[,ctx]}}
     * @param sweptTo the file name the next sweep resumes after, or null
     */
    public record Collected(JsonArray players, String sweptTo) {
    }

    /**
     * Collects the requested fields for every player that has stored values, falls in the next batch of at most
     * {@code limit} files after {@code afterFile}, or changed since {@code modifiedAfter}. Players in {@code excluded}
     * and players with neither a non-zero field nor a context are left out.
     */
    public static Collected collect(Path world, Path advancementsDir,
                                    List<String> fields, Map<String, String> uuidToName,
                                    Map<String, Map<String, Long>> covered,
                                    Map<String, JsonObject> ctx,
                                    Set<String> excluded, long modifiedAfter,
                                    String afterFile, int limit) {
        JsonArray players = new JsonArray();
        // With no world directory nothing is scanned and the returned cursor is null.
        if (world == null) {
            return new Collected(players, null);
        }
        boolean wantAdvancements = fields.contains(ADVANCEMENTS_KEY);
        // Groups the fields by file category so the stats reader can skip everything else, e.g.
        // "mined/minecraft:stone" becomes "minecraft:mined" mapped to {"minecraft:stone"}; fields
        // without a slash are left out.
        Map<String, Set<String>> wantedByCategory = new HashMap<>();
        for (String field : fields) {
            String[] key = fileKey(field);
            if (key != null) {
                wantedByCategory.computeIfAbsent(key[0], name -> new HashSet<>()).add(key[1]);
            }
        }
        // Starts at the incoming cursor; the batch loop below moves it, and the catch block puts
        // it back here.
        String sweptTo = afterFile;
        try {
            // Candidates: the players with stored values plus every stats file on disk, sorted by name.
            TreeSet<String> allNames = new TreeSet<>();
            // Players with stored values are candidates even when no stats file exists for them,
            // because their stored values may be enough.
            for (String uuid : covered.keySet()) {
                allNames.add(uuid + ".json");
            }
            // A missing stats directory is not an error; only the covered players remain as
            // candidates.
            if (Files.isDirectory(world)) {
                try (Stream<Path> dir = Files.list(world)) {
                    dir.map(path -> path.getFileName().toString())
                            .filter(name -> name.endsWith(".json"))
                            .forEach(allNames::add);
                }
            }
            // The next batch of files after the resume point.
            Set<String> fresh = new HashSet<>();
            // Without a cursor no batch is taken and the cursor stays null. Otherwise it takes up
            // to limit names strictly after afterFile; e.g. names a,b,c,d with afterFile "a" and
            // limit 2 give the batch {b,c} and cursor "c", and the next call with "c" gets {d} and
            // a null cursor.
            if (afterFile != null) {
                Iterator<String> names = allNames.tailSet(afterFile, false).iterator();
                while (fresh.size() < limit && names.hasNext()) {
                    String name = names.next();
                    fresh.add(name);
                    sweptTo = name;
                }
                // A null cursor marks that the batch reached the last name, even when the batch is
                // full; with limit 0 and names still left, the cursor stays at afterFile.
                if (!names.hasNext()) {
                    sweptTo = null; // end of directory
                }
            }
            // Walks every candidate, not just the batch; the check below drops the ones with no
            // reason to be read.
            for (String name : allNames) {
                Path file = world.resolve(name);
                // The file name minus ".json" is the UUID string; the stored values are looked up
                // under this raw form.
                String uuid = name.substring(0, name.length() - ".json".length());
                Map<String, Long> storeValues = covered.get(uuid);
                // A player is kept when it has stored values, is in this batch, or (only when
                // modifiedAfter is positive) has a stats or advancements file changed since then.
                if (storeValues == null && !fresh.contains(name) && (modifiedAfter <= 0
                        || !changedSince(file, advancementsDir, modifiedAfter))) {
                    continue;
                }
                UUID id;
                // File names that do not parse as a UUID are skipped.
                try {
                    id = UUID.fromString(uuid);
                } catch (IllegalArgumentException notAUuid) {
                    continue;
                }
                // The exclusion and ctx lookups use the parsed UUID's canonical lowercase form,
                // not the raw file name.
                if (excluded.contains(id.toString())) {
                    continue;
                }
                // The file is read unless the stored values cover every field.
                boolean partial = storeValues == null || fields.stream()
                        .anyMatch(field -> !field.equals(ADVANCEMENTS_KEY)
                                && !storeValues.containsKey(field));
                // When the stored values cover every field this stays null; that is safe because
                // readStat below is then never reached, since every field has a stored value. E.g.
                // fields [mined/minecraft:stone, madsi/advancements] with stone stored do not open
                // the file.
                JsonObject statsObject = partial
                        ? readStatsObject(file, wantedByCategory) : null;
                JsonObject direct = new JsonObject();
                for (String field : fields) {
                    if (field.equals(ADVANCEMENTS_KEY)) {
                        continue;
                    }
                    // Stored values take precedence over the file's value for the same field.
                    long value = storeValues != null && storeValues.containsKey(field)
                            ? storeValues.get(field) : readStat(statsObject, field);
                    // Zero values are omitted, so a zero stat and a missing stat look the same to
                    // the caller.
                    if (value != 0) {
                        direct.addProperty(field, value);
                    }
                }
                // The advancement count always comes from the advancements file of the same name,
                // never from the stored values.
                if (wantAdvancements && advancementsDir != null) {
                    long done = countAdvancements(advancementsDir.resolve(name));
                    if (done != 0) {
                        direct.addProperty(ADVANCEMENTS_KEY, done);
                    }
                }
                JsonObject playerCtx = ctx.get(id.toString());
                // Players with nothing non-zero and no context are dropped.
                if (direct.size() == 0 && playerCtx == null) {
                    continue;
                }
                JsonObject player = new JsonObject();
                player.addProperty("uuid", id.toString());
                // Falls back to the raw file-name UUID when no name is known.
                player.addProperty("name", uuidToName.getOrDefault(id.toString(), uuid));
                player.add("stats", direct);
                if (playerCtx != null) {
                    player.add("ctx", playerCtx);
                }
                players.add(player);
            }
        } catch (Exception e) {
            // Players already added are still returned; only the cursor is reset, so the same
            // batch is read again.
            LOGGER.debug("[Madsi] Stat collect failed: {}", e.getMessage());
            sweptTo = afterFile; // unknown state, the next sweep retries from the same batch
        }
        return new Collected(players, sweptTo);
    }

    /** Whether the stats file, or the player's advancements file, was modified at or after {@code modifiedAfter}; true when that cannot be read. */
    private static boolean changedSince(Path file, Path advancementsDir, long modifiedAfter) {
        try {
            // The comparison is in milliseconds and counts a time equal to modifiedAfter as
            // changed.
            if (Files.getLastModifiedTime(file).toMillis() >= modifiedAfter) {
                return true;
            }
            if (advancementsDir == null) {
                return false;
            }
            // The advancements file shares the stats file's name.
            Path adv = advancementsDir.resolve(file.getFileName().toString());
            return Files.exists(adv)
                    && Files.getLastModifiedTime(adv).toMillis() >= modifiedAfter;
        } catch (Exception e) {
            // A time that cannot be read counts as changed, so the player is read rather than
            // silently skipped.
            return true;
        }
    }

    /** Streams one stats file, keeping only the wanted keys of the wanted categories. Malformed files and files with content after the document read as an empty object. */
    private static JsonObject readStatsObject(Path file, Map<String, Set<String>> wanted) {
        // Reads the whole file into memory and then streams over it.
        try (JsonReader in = new JsonReader(new StringReader(Files.readString(file)))) {
            in.setStrictness(Strictness.LENIENT);
            JsonObject stats = new JsonObject();
            in.beginObject();
            while (in.hasNext()) {
                // Each "stats" key starts a fresh result, so a later duplicate "stats" replaces an
                // earlier one.
                boolean isStats = in.nextName().equals("stats");
                if (isStats) {
                    stats = new JsonObject();
                }
                if (!isStats || in.peek() != JsonToken.BEGIN_OBJECT) {
                    in.skipValue();
                    continue;
                }
                in.beginObject();
                while (in.hasNext()) {
                    String categoryName = in.nextName();
                    Set<String> keys = wanted.get(categoryName);
                    if (keys == null) {
                        in.skipValue();
                    } else {
                        // A wanted category that is an object is filtered down to its wanted keys;
                        // any other value is kept whole, and readStat then reads 0 from it.
                        stats.add(categoryName, in.peek() == JsonToken.BEGIN_OBJECT
                                ? pick(in, keys) : JsonParser.parseReader(in));
                    }
                }
                in.endObject();
            }
            in.endObject();
            // Strict mode for the final peek makes any content after the top-level object either
            // throw or show a token other than END_DOCUMENT, and both give an empty object.
            in.setStrictness(Strictness.LEGACY_STRICT);
            return in.peek() == JsonToken.END_DOCUMENT ? stats : new JsonObject();
        } catch (Exception e) {
            // Unreadable or malformed files give an empty object, so readStat yields 0 for every
            // field.
            return new JsonObject();
        }
    }

    /**
     * Keeps only the listed keys of one category object, parsing each value whole; a repeated key
     * replaces the earlier value.
     */
    private static JsonObject pick(JsonReader in, Set<String> keys) throws IOException {
        JsonObject category = new JsonObject();
        in.beginObject();
        while (in.hasNext()) {
            String key = in.nextName();
            if (keys.contains(key)) {
                category.add(key, JsonParser.parseReader(in));
            } else {
                in.skipValue();
            }
        }
        in.endObject();
        return category;
    }

    /** {@code "mined/minecraft:stone"} to {@code {"minecraft:mined", "minecraft:stone"}}; null for a field without '/'. */
    public static String[] fileKey(String field) {
        // Splits at the first slash, so any later slashes stay in the key name.
        int slash = field.indexOf('/');
        return slash < 0 ? null
                : new String[]{"minecraft:" + field.substring(0, slash), field.substring(slash + 1)};
    }

    /**
     * Needs a non-null statsObject. Returns 0 for a field without a slash, a missing or non-object
     * category, a missing key, or a value that getAsLong cannot convert.
     */
    private static long readStat(JsonObject statsObject, String field) {
        String[] key = fileKey(field);
        if (key == null) {
            return 0;
        }
        String category = key[0];
        String name = key[1];
        if (!statsObject.has(category) || !statsObject.get(category).isJsonObject()) {
            return 0;
        }
        JsonObject categoryObject = statsObject.getAsJsonObject(category);
        if (!categoryObject.has(name)) {
            return 0;
        }
        try {
            return categoryObject.get(name).getAsLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Default for an advancement entry with no "done" member, so that entry counts as not
     * completed.
     */
    private static final JsonPrimitive NOT_DONE = new JsonPrimitive(false);

    /**
     * Counts completed advancements in one advancements file, skipping {@code DataVersion} and recipes. A later entry of
     * the same name replaces an earlier one. Malformed files count 0.
     */
    private static long countAdvancements(Path file) {
        if (!Files.isRegularFile(file)) {
            return 0;
        }
        try (JsonReader in = new JsonReader(new StringReader(Files.readString(file)))) {
            in.setStrictness(Strictness.LENIENT);
            Map<String, JsonElement> reports = new HashMap<>();
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                // Skipped names also remove any earlier entry of the same name, so the last
                // occurrence of a name decides its status either way.
                if (name.equals("DataVersion") || name.contains(":recipes/")
                        || in.peek() != JsonToken.BEGIN_OBJECT) {
                    reports.remove(name);
                    in.skipValue();
                    continue;
                }
                JsonElement done = NOT_DONE;
                in.beginObject();
                while (in.hasNext()) {
                    if (in.nextName().equals("done")) {
                        // A "done" value that getAsBoolean rejects later makes the whole file
                        // count 0 through the catch.
                        done = JsonParser.parseReader(in);
                    } else {
                        in.skipValue();
                    }
                }
                in.endObject();
                // Replaces an earlier entry of the same name; e.g. "a":{"done":true} followed by
                // "a":{"done":false} counts 0.
                reports.put(name, done);
            }
            in.endObject();
            in.setStrictness(Strictness.LEGACY_STRICT);
            // Content after the top-level object makes the whole file count 0.
            if (in.peek() != JsonToken.END_DOCUMENT) {
                return 0;
            }
            long count = 0;
            for (JsonElement done : reports.values()) {
                if (done.getAsBoolean()) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }
}
