package link.madsi.core.platform;

import java.util.Locale;
import java.util.Set;

/** The team settings madsi manages; {@code color} is normalized to a lowercase vanilla color name, white when unknown. */
public record TeamSpec(String name, String color, boolean friendlyFire, String collisionRule,
                       String nametagVisibility, String deathMessageVisibility,
                       boolean seeFriendlyInvisibles, String prefix, String suffix) {

    private static final Set<String> COLORS = Set.of("black", "dark_blue", "dark_green",
            "dark_aqua", "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green",
            "aqua", "red", "light_purple", "yellow", "white");

    public TeamSpec {
        // Locale.ROOT makes "GOLD" lowercase to "gold" under any default locale. A null or
        // unlisted color such as "pink" becomes white.
        color = color == null ? "white" : color.toLowerCase(Locale.ROOT);
        if (!COLORS.contains(color)) {
            color = "white";
        }
    }
}
