// Stand-in for Minecraft's net.minecraft.world.level.GameType (game modes).
package net.minecraft.world.level;

public enum GameType {
    /**
     * Minecraft's also keeps numeric ids.
     */
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
