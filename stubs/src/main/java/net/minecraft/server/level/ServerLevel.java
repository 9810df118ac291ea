// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (weather and clock of a world).
package net.minecraft.server.level;

public class ServerLevel {
    private long clockTime;

    /** The stand-in's world never rains. */
    public boolean isRaining() { return false; }
    public boolean isThundering() { return false; }
    public long getOverworldClockTime() { return clockTime; }

    /** [host] The server advances it every tick. */
    public void setOverworldClockTime(long time) { this.clockTime = time; }
}
