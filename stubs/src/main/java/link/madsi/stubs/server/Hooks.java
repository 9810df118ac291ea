// Part of the stand-in for Minecraft's dedicated server plus Fabric Loader: the mod's mixins, hand-applied.
// No Mixin runs here. Where a mixin of the mod would inject, the stand-in calls the same static of
// the mod (ModdedHooks, MadsiFabricMod) at the same point, by reflection, since the mod lives in the
// child class loader. Its two @Accessor interfaces are implemented by subclasses generated with ASM
// in that class loader. Without the mod, every hook does nothing.
package link.madsi.stubs.server;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.advancements.DisplayInfo;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanListEntry;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class Hooks {
    private static final String HOOKS = "link.madsi.modded.ModdedHooks";
    private static final String MOD = "link.madsi.fabric.MadsiFabricMod";
    private static final String STACK_ACCESSOR = "link.madsi.fabric.mixin.CommandSourceStackAccessor";
    private static final String CONNECTION_ACCESSOR = "link.madsi.fabric.mixin.ServerCommonPacketListenerImplAccessor";

    private static ClassLoader mods;
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    private Hooks() {}

    /** Binds the hooks to the mods' class loader and generates the accessor subclasses. */
    static void bind(ModLoading.ModClassLoader loader) {
        mods = loader;
        Class<?> stackAccessor = load(STACK_ACCESSOR);
        if (stackAccessor != null) {
            Hosted.stackType = subclass(loader, Hosted.Stack.class, stackAccessor, "madsi$source", "standInSource");
        }
        Class<?> connectionAccessor = load(CONNECTION_ACCESSOR);
        if (connectionAccessor != null) {
            Hosted.listenerType = subclass(loader, Hosted.Listener.class, connectionAccessor, "madsi$connection",
                    "standInConnection");
        }
    }

    private static Class<?> load(String name) {
        if (mods == null) return null;
        try {
            return Class.forName(name, false, mods);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static Method method(String owner, String name, Class<?>... params) {
        String key = owner + "#" + name;
        Method found = METHODS.get(key);
        if (found != null) return found;
        Class<?> type = load(owner);
        if (type == null) return null;
        try {
            found = type.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
        METHODS.put(key, found);
        return found;
    }

    /** Calls a static of the mod; what it throws is thrown on, as from an injected handler. */
    private static Object call(Method method, Object target, Object... args) {
        if (method == null) return null;
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // UserBanListMixin: add(entry) at HEAD.
    static void onBanAdded(UserBanListEntry entry) {
        call(method(HOOKS, "onBanAdded", UserBanListEntry.class), null, entry);
    }

    // UserBanListMixin: remove(user) at RETURN, when it removed an entry.
    static void onBanRemoved(NameAndId user) {
        call(method(HOOKS, "onBanRemoved", NameAndId.class), null, user);
    }

    // BanPlayerCommandsMixin / PardonCommandMixin: the command runs inside issuedBy(stack, ...).
    @SuppressWarnings("unchecked")
    static int issuedBy(CommandSourceStack stack, Command<CommandSourceStack> original,
                        CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Method wrap = method(HOOKS, "issuedBy", CommandSourceStack.class, Supplier.class);
        if (wrap == null) return original.run(ctx);
        CommandSyntaxException[] failed = new CommandSyntaxException[1];
        Supplier<Integer> action = () -> {
            try {
                return original.run(ctx);
            } catch (CommandSyntaxException e) {
                failed[0] = e;
                return 0;
            }
        };
        int result = (Integer) call(wrap, null, stack, action);
        if (failed[0] != null) throw failed[0];
        return result;
    }

    // DedicatedServerMixin: handleConsoleInputs() at HEAD (true) and RETURN (false).
    static void consoleInput(boolean value) {
        Class<?> hooks = load(HOOKS);
        if (hooks == null) return;
        try {
            Field field = hooks.getField("consoleInput");
            field.setBoolean(null, value);
        } catch (ReflectiveOperationException e) {
            // no such flag in this mod: nothing to set
        }
    }

    // PlayerListMixin: canPlayerLogin(address, user) at RETURN, the result rewritten as the mixin does.
    static Component whitelistMessage(Component result) {
        if (result == null) return null;
        String stamped = (String) call(method(HOOKS, "getWhitelistRejectMessage"), null);
        if (stamped == null) return result;
        if (result.getContents() instanceof TranslatableContents tc
                && "multiplayer.disconnect.not_whitelisted".equals(tc.getKey())) {
            return Component.literal(stamped);
        }
        return result;
    }

    // DedicatedPlayerListMixin: reloadWhiteList() at RETURN.
    static void onWhitelistReloaded() {
        Object core = call(method(HOOKS, "core"), null);
        if (core == null) return;
        try {
            call(core.getClass().getMethod("onWhitelistReloaded"), core);
        } catch (NoSuchMethodException e) {
            // a core without the member: nothing to tell
        }
    }

    // ServerGamePacketListenerImplMixin: handleChatCommand / handleSignedChatCommand at HEAD.
    static void onCommandRun(ServerPlayer player, String command) {
        call(method(HOOKS, "onCommandRun", ServerPlayer.class, String.class), null, player, command);
    }

    // ServerHandshakePacketListenerImplMixin: handleIntention(packet) at HEAD, the host read as the mixin does.
    static void onHandshake(Connection connection, ClientIntentionPacket packet) {
        if (packet.intention() == ClientIntent.STATUS || packet.hostName() == null) return;
        String host = packet.hostName();
        int nul = host.indexOf('\0');
        if (nul >= 0) host = host.substring(0, nul);
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (host.isEmpty()) return;
        call(method(HOOKS, "onServerAddress", Connection.class, String.class), null, connection,
                packet.port() == 25565 ? host : host + ":" + packet.port());
    }

    // PlayerAdvancementsMixin: award(...) at RETURN, after its done and announce checks.
    static void onAdvancement(ServerPlayer player, DisplayInfo display) {
        call(method(MOD, "onAdvancement", ServerPlayer.class, DisplayInfo.class), null, player, display);
    }

    // ServerPlayerMixin: die(source) at HEAD.
    static void stashDeathMessage(ServerPlayer player, String message) {
        call(method(MOD, "stashDeathMessage", ServerPlayer.class, String.class), null, player, message);
    }

    /**
     * Defines, in the mods' class loader, a subclass of base that implements the accessor interface:
     * its one method returns what base's getter returns. The constructor is base's public one.
     */
    private static Constructor<?> subclass(ModLoading.ModClassLoader loader, Class<?> base, Class<?> accessor,
                                           String accessorMethod, String getter) {
        try {
            Constructor<?> superCtor = base.getConstructors()[0];
            Method get = base.getMethod(getter);
            String name = "link/madsi/stubs/server/generated/" + base.getSimpleName() + "With" + accessor.getSimpleName();
            String baseName = Type.getInternalName(base);
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, baseName,
                    new String[]{Type.getInternalName(accessor)});
            String ctorDesc = Type.getConstructorDescriptor(superCtor);
            MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", ctorDesc, null, null);
            init.visitCode();
            init.visitVarInsn(Opcodes.ALOAD, 0);
            int slot = 1;
            for (Type arg : Type.getArgumentTypes(ctorDesc)) {
                init.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                slot += arg.getSize();
            }
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, baseName, "<init>", ctorDesc, false);
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(0, 0);
            init.visitEnd();
            String getDesc = Type.getMethodDescriptor(get);
            MethodVisitor m = cw.visitMethod(Opcodes.ACC_PUBLIC, accessorMethod, getDesc, null, null);
            m.visitCode();
            m.visitVarInsn(Opcodes.ALOAD, 0);
            m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, baseName, getter, getDesc, false);
            m.visitInsn(Opcodes.ARETURN);
            m.visitMaxs(0, 0);
            m.visitEnd();
            cw.visitEnd();
            Class<?> made = loader.define(name.replace('/', '.'), cw.toByteArray());
            return made.getConstructor(superCtor.getParameterTypes());
        } catch (ReflectiveOperationException | LinkageError e) {
            StandInServer.LOGGER.warn("Could not implement {} on the stand-in: {}", accessor.getName(), e.toString());
            return null;
        }
    }
}
