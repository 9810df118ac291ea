package link.madsi.core.platform;

import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Helpers for player identities. */
public final class Profiles {

    /**
     * Only the full 8-4-4-4-12 hex form passes. UUID.fromString alone would also accept short
     * forms like "1-1-1-1-1".
     */
    private static final Pattern DASHED = Pattern.compile(
            "\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}");

    private Profiles() {
    }

    /** Parses a dashed player UUID; throws when {@code subjectUuid} is not one. */
    public static UUID uuid(String subjectUuid) {
        if (subjectUuid != null && DASHED.matcher(subjectUuid).matches()) {
            return UUID.fromString(subjectUuid);
        }
        throw new IllegalArgumentException("Not a player UUID: " + subjectUuid);
    }

    /** {@code propertyName} when not blank, else the looked-up name; throws when neither is known. */
    public static String name(UUID uuid, String propertyName, Function<UUID, String> lookup) {
        // A blank property name falls through to the lookup, and the lookup runs only in that
        // case.
        if (propertyName != null && !propertyName.isBlank()) {
            return propertyName;
        }
        String resolved = lookup.apply(uuid);
        if (resolved != null && !resolved.isBlank()) {
            return resolved;
        }
        throw new IllegalArgumentException("No name known for " + uuid);
    }
}
