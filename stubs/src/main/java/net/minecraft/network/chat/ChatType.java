// Stand-in for Minecraft's net.minecraft.network.chat.ChatType (how a chat message is decorated).
package net.minecraft.network.chat;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record ChatType(String translationKey) {
    private static final Identifier REGISTRY = Identifier.withDefaultNamespace("chat_type");
    public static final ResourceKey<ChatType> CHAT = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("chat"));
    public static final ResourceKey<ChatType> EMOTE_COMMAND = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("emote_command"));

    /** [host] The chat type of the given key, bound to the sender's name. */
    public static Bound bind(ResourceKey<ChatType> key, Component name) {
        return new Bound(new Holder.Reference<>(key, new ChatType(key.location().getPath())), name);
    }

    public record Bound(Holder<ChatType> chatType, Component name) {
    }
}
