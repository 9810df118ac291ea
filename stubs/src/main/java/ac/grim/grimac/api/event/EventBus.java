// Stand-in for GrimAC's ac.grim.grimac.api.event.EventBus (subscribers by event class; post calls them).
package ac.grim.grimac.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ac.grim.grimac.api.plugin.GrimPlugin;

public class EventBus {
    private record Subscription(Class<? extends GrimEvent> type, GrimEventListener<GrimEvent> listener) {}

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends GrimEvent> void subscribe(GrimPlugin plugin, Class<T> eventType, GrimEventListener<T> listener) {
        subscriptions.add(new Subscription(eventType, (GrimEventListener<GrimEvent>) listener));
    }

    /** Calls every subscriber of the event's class or a superclass; a failing one does not stop the rest. */
    public void post(GrimEvent event) {
        for (Subscription s : subscriptions) {
            if (!s.type().isInstance(event)) continue;
            try {
                s.listener().handle(event);
            } catch (Exception e) {
                System.err.println("Error handling event " + event.getClass().getSimpleName() + ": " + e);
            }
        }
    }
}
