package link.madsi.core.platform;

/**
 * A player's gamemode and op state.
 */
public record PlayerMode(String gameMode, boolean op) {
}
