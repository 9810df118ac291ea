// Stand-in for Fabric API's net.fabricmc.fabric.api.entity.FakePlayer (a server-side player with no client).
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(MinecraftServer server, GameProfile profile) {
        super(server, profile);
    }
}
