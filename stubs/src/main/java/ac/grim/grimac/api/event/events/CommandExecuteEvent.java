// Stand-in for GrimAC's ac.grim.grimac.api.event.events.CommandExecuteEvent (Grim runs a punishment command).
package ac.grim.grimac.api.event.events;

import ac.grim.grimac.api.AbstractCheck;
import ac.grim.grimac.api.GrimUser;
import ac.grim.grimac.api.event.GrimEvent;

public class CommandExecuteEvent extends GrimEvent {
    private final GrimUser user;
    private final AbstractCheck check;
    private final String command;

    public CommandExecuteEvent(GrimUser user, AbstractCheck check, String command) {
        this.user = user;
        this.check = check;
        this.command = command;
    }

    public GrimUser getUser() {
        return user;
    }

    public AbstractCheck getCheck() {
        return check;
    }

    public String getCommand() {
        return command;
    }
}
