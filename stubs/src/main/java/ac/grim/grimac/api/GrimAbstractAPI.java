// Stand-in for GrimAC's ac.grim.grimac.api.GrimAbstractAPI (the API object: event bus and plugin lookup).
package ac.grim.grimac.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ac.grim.grimac.api.event.EventBus;
import ac.grim.grimac.api.plugin.GrimPlugin;

public class GrimAbstractAPI {
    private final EventBus eventBus = new EventBus();
    private final Map<Object, GrimPlugin> plugins = new ConcurrentHashMap<>();

    public EventBus getEventBus() {
        return eventBus;
    }

    /** The plugin for a context object (here a mod container), one per object. */
    public GrimPlugin getGrimPlugin(Object context) {
        return plugins.computeIfAbsent(context, GrimPlugin::new);
    }
}
