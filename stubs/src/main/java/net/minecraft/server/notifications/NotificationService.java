// Stand-in for Minecraft's net.minecraft.server.notifications.NotificationService (server event listeners).
package net.minecraft.server.notifications;

import net.minecraft.server.players.NameAndId;

public interface NotificationService {
    void playerRemovedFromAllowlist(NameAndId user);
}
