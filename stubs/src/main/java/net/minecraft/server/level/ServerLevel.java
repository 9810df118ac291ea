// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (weather and clock of a world).
package net.minecraft.server.level;

public class ServerLevel {
    private boolean raining;
    private boolean thundering;
    private long clockTime;

    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public long getOverworldClockTime() { return clockTime; }

    /** [host] Vanilla thunder comes with rain. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }

    /** [host] */
    public void setOverworldClockTime(long time) { this.clockTime = time; }
}
