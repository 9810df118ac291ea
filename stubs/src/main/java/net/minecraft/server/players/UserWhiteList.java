// Stand-in for Minecraft's net.minecraft.server.players.UserWhiteList (whitelist.json; removals are announced).
package net.minecraft.server.players;

import java.nio.file.Path;
import java.util.UUID;

import com.google.gson.JsonObject;

import net.minecraft.server.notifications.NotificationService;

public class UserWhiteList extends StoredUserList<NameAndId, UserWhiteListEntry> {
    private final NotificationService notificationService;

    public UserWhiteList(Path file, NotificationService notificationService) {
        super(file);
        this.notificationService = notificationService;
    }

    @Override
    protected String getKeyForUser(NameAndId user) {
        return user.id().toString();
    }

    @Override
    protected UserWhiteListEntry createEntry(JsonObject json) {
        // A malformed uuid throws here; vanilla reads it as no user, and the entry is skipped on
        // load.
        return new UserWhiteListEntry(json.has("uuid") && json.has("name")
                ? new NameAndId(UUID.fromString(json.get("uuid").getAsString()), json.get("name").getAsString()) : null);
    }

    public boolean isWhiteListed(NameAndId user) {
        return contains(user);
    }

    /** Removes the user and tells the notification services. */
    @Override
    public boolean remove(NameAndId user) {
        boolean removed = super.remove(user);
        if (removed) notificationService.playerRemovedFromAllowlist(user);
        return removed;
    }
}
