// Stand-in for Minecraft's net.minecraft.server.players.StoredUserList (a player list kept in a JSON file).
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class StoredUserList<K, V extends StoredUserEntry<K>> {
    private final Path file;
    private final Map<String, V> map = new LinkedHashMap<>();

    /** file may be null: the list then lives in memory only. */
    protected StoredUserList(Path file) {
        this.file = file;
    }

    protected abstract String getKeyForUser(K user);

    protected abstract V createEntry(JsonObject json);

    /** Adds or replaces the entry for its user and saves; true when the list changed. */
    public synchronized boolean add(V entry) {
        V old = map.put(getKeyForUser(entry.getUser()), entry);
        save();
        return old != entry;
    }

    /** The user's entry; an expired one is dropped. */
    public synchronized V get(K user) {
        String key = getKeyForUser(user);
        V entry = map.get(key);
        if (entry != null && entry.hasExpired()) {
            map.remove(key);
            save();
            return null;
        }
        return entry;
    }

    /** Removes the user's entry and saves; true when there was one. */
    public synchronized boolean remove(K user) {
        boolean removed = map.remove(getKeyForUser(user)) != null;
        if (removed) save();
        return removed;
    }

    protected synchronized boolean contains(K user) {
        return get(user) != null;
    }

    public synchronized Collection<V> getEntries() {
        return new ArrayList<>(map.values());
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    public synchronized void save() {
        if (file == null) return;
        JsonArray array = new JsonArray();
        for (V entry : map.values()) {
            JsonObject json = new JsonObject();
            entry.serialize(json);
            array.add(json);
        }
        try {
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(array));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Rereads the file; a missing file leaves the list as it is. */
    public synchronized void load() throws IOException {
        if (file == null || !Files.exists(file)) return;
        JsonElement root = JsonParser.parseString(Files.readString(file));
        map.clear();
        for (JsonElement element : root.getAsJsonArray()) {
            V entry = createEntry(element.getAsJsonObject());
            if (entry.getUser() != null) map.put(getKeyForUser(entry.getUser()), entry);
        }
    }
}
