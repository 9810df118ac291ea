// Stand-in for Minecraft's net.minecraft.locale.Language (the server's translation table).
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
    private static volatile Language instance = new Language(Map.of(
            "multiplayer.disconnect.not_whitelisted", "You are not white-listed on this server!",
            "multiplayer.disconnect.banned", "You are banned from this server.",
            "multiplayer.disconnect.banned.reason", "You are banned from this server.\nReason: %s",
            "multiplayer.disconnect.server_full", "The server is full!",
            "death.attack.generic", "%1$s died",
            "death.attack.player", "%1$s was slain by %2$s",
            "death.attack.fall", "%1$s hit the ground too hard",
            "death.attack.drown", "%1$s drowned"));

    private final Map<String, String> entries;

    /** [host] A table of translation key to text. */
    public Language(Map<String, String> entries) {
        this.entries = new HashMap<>(entries);
    }

    public static Language getInstance() {
        return instance;
    }

    /** [host] Replaces the table in use, as loading another language does. */
    public static void inject(Language language) {
        instance = language;
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    /** The text for the key, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
