// Stand-in for GrimAC's ac.grim.grimac.api.event.GrimEvent (a cancellable event; nothing here cancels one).
package ac.grim.grimac.api.event;

public abstract class GrimEvent {
    public boolean isCancelled() {
        return false;
    }
}
