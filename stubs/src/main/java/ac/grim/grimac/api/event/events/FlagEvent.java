// Stand-in for GrimAC's ac.grim.grimac.api.event.events.FlagEvent (a check flagged a player).
package ac.grim.grimac.api.event.events;

import ac.grim.grimac.api.AbstractCheck;
import ac.grim.grimac.api.GrimUser;
import ac.grim.grimac.api.event.GrimEvent;

public class FlagEvent extends GrimEvent {
    private final GrimUser user;
    private final AbstractCheck check;

    public FlagEvent(GrimUser user, AbstractCheck check) {
        this.user = user;
        this.check = check;
    }

    public GrimUser getUser() {
        return user;
    }

    public AbstractCheck getCheck() {
        return check;
    }
}
