// Stand-in for Minecraft's net.minecraft.server.Services (the server's profile services).
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

public record Services(UserNameToIdResolver nameToIdCache) {
}
