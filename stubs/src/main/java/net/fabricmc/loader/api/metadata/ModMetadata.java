// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata (what fabric.mod.json says).
package net.fabricmc.loader.api.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.loader.api.Version;

public class ModMetadata {
    private final JsonObject json;

    /** [host] The parsed fabric.mod.json. */
    public ModMetadata(JsonObject json) {
        this.json = json;
    }

    private String string(String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : null;
    }

    public String getId() {
        return string("id");
    }

    public String getName() {
        String name = string("name");
        return name != null ? name : getId();
    }

    public Version getVersion() {
        // Version.parse here only wraps the raw text, with none of Fabric Loader's
        // semantic-version parsing, and a missing "version" key gives a Version whose friendly
        // string is null.
        return Version.parse(string("version"));
    }

    public String getDescription() {
        String description = string("description");
        return description != null ? description : "";
    }

    /** Authors are names or {"name": ...} objects. */
    public Collection<Person> getAuthors() {
        List<Person> out = new ArrayList<>();
        if (json.has("authors")) {
            for (JsonElement a : json.getAsJsonArray("authors")) {
                // Only each author's name is kept here, while Fabric Loader's Person also carries
                // the author's contact information.
                out.add(new Person(a.isJsonObject() ? a.getAsJsonObject().get("name").getAsString() : a.getAsString()));
            }
        }
        return out;
    }

    public ModEnvironment getEnvironment() {
        String env = string("environment");
        return "client".equals(env) ? ModEnvironment.CLIENT : "server".equals(env) ? ModEnvironment.SERVER
                : ModEnvironment.UNIVERSAL;
    }

    public ContactInformation getContact() {
        Map<String, String> map = new HashMap<>();
        if (json.has("contact")) {
            json.getAsJsonObject("contact").entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
        }
        return new ContactInformation(map);
    }

    /** The icon path; a map of sizes gives the smallest one at least that big, else the biggest. */
    public Optional<String> getIconPath(int size) {
        if (!json.has("icon")) return Optional.empty();
        JsonElement icon = json.get("icon");
        if (icon.isJsonPrimitive()) return Optional.of(icon.getAsString());
        String best = null;
        int bestSize = -1;
        for (Map.Entry<String, JsonElement> e : icon.getAsJsonObject().entrySet()) {
            int s = Integer.parseInt(e.getKey());
            boolean better = bestSize < size ? s > bestSize : s >= size && s < bestSize;
            if (better) {
                best = e.getValue().getAsString();
                bestSize = s;
            }
        }
        return Optional.ofNullable(best);
    }

    public Collection<String> getProvides() {
        List<String> out = new ArrayList<>();
        if (json.has("provides")) json.getAsJsonArray("provides").forEach(p -> out.add(p.getAsString()));
        return out;
    }

    public Collection<ModDependency> getDependencies() {
        List<ModDependency> out = new ArrayList<>();
        for (ModDependency.Kind kind : ModDependency.Kind.values()) {
            if (json.has(kind.getKey())) {
                // Only the kind and the mod id of each dependency are kept here; the version
                // ranges given as the values are dropped, while Fabric Loader keeps them for
                // matching.
                json.getAsJsonObject(kind.getKey()).keySet().forEach(id -> out.add(new ModDependency(kind, id)));
            }
        }
        return out;
    }
}
