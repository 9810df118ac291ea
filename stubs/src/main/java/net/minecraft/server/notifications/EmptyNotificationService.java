// Stand-in for Minecraft's net.minecraft.server.notifications.EmptyNotificationService (a service that ignores every event).
package net.minecraft.server.notifications;

import net.minecraft.server.players.NameAndId;

public class EmptyNotificationService implements NotificationService {
    @Override
    public void playerRemovedFromAllowlist(NameAndId user) {
    }
}
