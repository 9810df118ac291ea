package link.madsi.core;

/**
 * Marks, per thread, the moderation operations Madsi performs itself, so handlers can tell them
 * apart from other callers.
 */
public final class ModerationGuard {
    /**
     * Per thread, so a mark set on one thread is never seen on another.
     */
    private static final ThreadLocal<Boolean> SELF_OP = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ModerationGuard() {}

    public static void begin() { SELF_OP.set(Boolean.TRUE); }

    /**
     * Not counted: an inner end() clears the mark for an outer begin() on the same thread.
     */
    public static void end() { SELF_OP.set(Boolean.FALSE); }

    /** Whether the current thread is between {@link #begin()} and {@link #end()}. */
    public static boolean isSelfOp() { return SELF_OP.get(); }
}
