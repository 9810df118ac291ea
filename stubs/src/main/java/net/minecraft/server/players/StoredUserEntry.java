// Stand-in for Minecraft's net.minecraft.server.players.StoredUserEntry (one entry of a stored list).
package net.minecraft.server.players;

import com.google.gson.JsonObject;

public abstract class StoredUserEntry<T> {
    private final T user;

    protected StoredUserEntry(T user) {
        this.user = user;
    }

    public T getUser() {
        return user;
    }

    boolean hasExpired() {
        return false;
    }

    protected abstract void serialize(JsonObject json);
}
