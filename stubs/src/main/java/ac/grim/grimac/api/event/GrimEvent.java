// Stand-in for GrimAC's ac.grim.grimac.api.event.GrimEvent (a cancellable event).
package ac.grim.grimac.api.event;

public abstract class GrimEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
