// Stand-in for GrimAC's ac.grim.grimac.api.event.GrimEventListener.
package ac.grim.grimac.api.event;

@FunctionalInterface
public interface GrimEventListener<T extends GrimEvent> {
    void handle(T event) throws Exception;
}
