// Stand-in for Minecraft's net.minecraft.network.chat.PlayerChatMessage (a chat line as sent).
package net.minecraft.network.chat;

public record PlayerChatMessage(Component decoratedContent) {
    /** [host] An unsigned message with the given text. */
    public static PlayerChatMessage system(String text) {
        return new PlayerChatMessage(Component.literal(text));
    }
}
