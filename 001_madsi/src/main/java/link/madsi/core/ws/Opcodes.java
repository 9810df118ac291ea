package link.madsi.core.ws;

/**
 * WebSocket gateway opcodes.
 */
public final class Opcodes {

    /**
     * These numbers go on the wire as the op field, so both ends must agree; changing one breaks
     * the other side.
     */
    public static final int HELLO = 0;
    public static final int AUTHENTICATE = 1;
    public static final int AUTH_OK = 2;
    public static final int AUTH_FAIL = 3;
    public static final int HEARTBEAT = 4;
    public static final int HEARTBEAT_ACK = 5;

    // Request/response.
    public static final int REQUEST = 6;
    public static final int RESPONSE = 7;

    // Core-emitted event.
    public static final int EVENT = 8;

    // Commands and settings sync.
    public static final int COMMAND = 9;
    public static final int COMMAND_ACK = 10;
    public static final int SETTINGS_SYNC = 11;

    /** Core is shutting down on purpose. */
    public static final int GOING_AWAY = 12;

    private Opcodes() {
    }
}
