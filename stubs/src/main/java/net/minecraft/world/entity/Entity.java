// Stand-in for Minecraft's net.minecraft.world.entity.Entity (an entity's id and scoreboard tags).
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public abstract class Entity {
    protected final UUID uuid;
    private final Set<String> tags = ConcurrentHashMap.newKeySet();

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public abstract Component getName();

    public String getScoreboardName() {
        return getStringUUID();
    }

    /** Vanilla caps an entity at 1024 tags. */
    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public Set<String> entityTags() {
        return tags;
    }
}
