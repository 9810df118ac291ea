package link.madsi.modded;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;
import java.util.function.Predicate;

import link.madsi.core.command.CommandTree;
import link.madsi.core.platform.PlayerRef;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * The /madsi command registration and permission checks shared by the
 * modded loaders.
 */
public final class ModdedCommands {

	/**
	 * The loader's permission check, given the node and the result of the
	 * op-level check as fallback.
	 */
	public interface Permits {
		boolean check(CommandSourceStack stack, String node, boolean opFallback);
	}

	/**
	 * Until register runs, the op-level check alone decides.
	 */
	private static Permits permits = (stack, node, fallback) -> fallback;

	private ModdedCommands() {}

	/** Wire the {@code /madsi} tree into the dispatcher. */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher, Permits permits) {
		// Static: the last registration's check applies to every later call.
		ModdedCommands.permits = permits;
		dispatcher.register(CommandTree.build(ModdedHooks::core, PLATFORM));
	}

	/** True when the sender may use this command: the node, with the op level as fallback. */
	public static boolean permits(CommandSourceStack stack, CommandTree.Perm perm) {
		// The op check is always computed and handed to the loader, which may ignore it.
		return permits.check(stack, perm.node, ops(stack, perm));
	}

	/** Whether the source has the op level the permission asks for. */
	public static boolean ops(CommandSourceStack stack, CommandTree.Perm perm) {
		// Any level other than 4 or 2, 3 included, needs only the moderator level.
		Predicate<CommandSourceStack> predicate = switch (perm.opLevel) {
			case 4 -> Commands.hasPermission(Commands.LEVEL_OWNERS);
			case 2 -> Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
			default -> Commands.hasPermission(Commands.LEVEL_MODERATORS);
		};
		return predicate.test(stack);
	}

	// Platform callbacks for the shared command tree; player names leave
	// vanished players out.
	private static final CommandTree.Platform<CommandSourceStack> PLATFORM =
	    new CommandTree.Platform<CommandSourceStack>() {
		@Override
		public PlayerRef typedBy(CommandSourceStack s) {
			ServerPlayer p = ModdedHooks.typedBy(s);
			// Null when the command was not typed by a player.
			if (p != null) return new PlayerRef(p.getStringUUID(), p.getName().getString());
			return null;
		}
		@Override
		public void reply(CommandSourceStack s, String message, CommandTree.Color color) {
			// Every Color name must also be a ChatFormatting constant, or valueOf throws.
			MutableComponent text =
			    Component.literal(message)
			        .withStyle(ChatFormatting.valueOf(
			            color.name()));
			// Replies go to the underlying source when known, otherwise to the stack.
			CommandSource source = ModdedHooks.sender(s);
			if (source != null) source.sendSystemMessage(text);
			else s.sendSystemMessage(text);
		}
		@Override
		public boolean permits(CommandSourceStack s, CommandTree.Perm perm) {
			return ModdedCommands.permits(s, perm);
		}
		@Override
		public Collection<String> playerNames(CommandSourceStack s) {
			// Vanished players are left out of suggestions.
			return s.getServer().getPlayerList().getPlayers().stream()
			    .filter(p -> !ModdedHooks.isVanished(p))
			    .map(p -> p.getName().getString()).toList();
		}
	};
}
