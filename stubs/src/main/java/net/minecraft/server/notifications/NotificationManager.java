// Stand-in for Minecraft's net.minecraft.server.notifications.NotificationManager (tells every registered service).
package net.minecraft.server.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.players.NameAndId;

public class NotificationManager implements NotificationService {
    private final List<NotificationService> services = new CopyOnWriteArrayList<>();

    public void registerService(NotificationService service) {
        services.add(service);
    }

    @Override
    public void playerRemovedFromAllowlist(NameAndId user) {
        for (NotificationService service : services) service.playerRemovedFromAllowlist(user);
    }
}
