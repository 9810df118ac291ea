// Stand-in for Minecraft's net.minecraft.server.players.UserNameToIdResolver (the name cache, usercache.json).
package net.minecraft.server.players;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserNameToIdResolver {
    private final Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();
    private final Map<String, NameAndId> byName = new ConcurrentHashMap<>();

    public void add(NameAndId user) {
        byId.put(user.id(), user);
        byName.put(user.name().toLowerCase(Locale.ROOT), user);
    }

    public Optional<NameAndId> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * Unadded names give empty; vanilla can also fetch them from the profile service.
     */
    public Optional<NameAndId> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
}
