// Stand-in for Minecraft's net.minecraft.world.scores.TeamColor (the 16 team colours).
package net.minecraft.world.scores;

import java.util.Locale;

public enum TeamColor {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY,
    DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The colour of the given lowercase name, null when there is none. */
    public static TeamColor byName(String name) {
        for (TeamColor c : values()) if (c.getSerializedName().equals(name)) return c;
        return null;
    }
}
