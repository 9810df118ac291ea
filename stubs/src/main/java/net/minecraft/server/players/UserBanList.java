// Stand-in for Minecraft's net.minecraft.server.players.UserBanList (banned-players.json).
package net.minecraft.server.players;

import java.nio.file.Path;

import com.google.gson.JsonObject;

public class UserBanList extends StoredUserList<NameAndId, UserBanListEntry> {
    public UserBanList(Path file) {
        super(file);
    }

    @Override
    protected String getKeyForUser(NameAndId user) {
        return user.id().toString();
    }

    @Override
    protected UserBanListEntry createEntry(JsonObject json) {
        return UserBanListEntry.read(json);
    }

    // Declared here, not only inherited, so that their descriptors name these types (mixin targets).
    @Override
    public boolean add(UserBanListEntry entry) {
        return super.add(entry);
    }

    @Override
    public boolean remove(NameAndId user) {
        return super.remove(user);
    }

    public boolean isBanned(NameAndId user) {
        return contains(user);
    }
}
