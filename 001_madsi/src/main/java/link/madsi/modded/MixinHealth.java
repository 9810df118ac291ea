package link.madsi.modded;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Watches Madsi's mixins being applied and reports the features whose hooks
 * did not land in their target.
 */
public final class MixinHealth implements IMixinConfigPlugin {

	/** Mixin simple name → the feature it serves. */
	static final Map<String, String> FEATURES = Map.ofEntries(
		Map.entry("UserBanListMixin", "ban_reports"),
		Map.entry("BanPlayerCommandsMixin", "ban_issuer"),
		Map.entry("PardonCommandMixin", "ban_issuer"),
		Map.entry("DedicatedServerMixin", "ban_issuer"),
		Map.entry("CommandBlockSourceMixin", "ban_issuer"),
		Map.entry("CommandSourceStackAccessor", "player_commands"),
		Map.entry("PlayerListMixin", "whitelist_message"),
		Map.entry("DedicatedPlayerListMixin", "whitelist_reload"),
		Map.entry("ServerHandshakePacketListenerImplMixin", "login_host"),
		Map.entry("ServerCommonPacketListenerImplAccessor", "login_host"),
		Map.entry("ServerGamePacketListenerImplMixin", "command_alerts"),
		Map.entry("PlayerAdvancementsMixin", "advancements"),
		Map.entry("ServerPlayerMixin", "death_messages")
	);

	/** What each feature loses when its hook is missing, for the operator to read. */
	static final Map<String, String> WITHOUT = Map.of(
		"ban_reports", "in-game bans and pardons are not reported to Discord",
		"ban_issuer", "in-game bans and pardons can't be traced to who ran them, so they stay on this server",
		"player_commands", "players can't use /madsi link, whispers or /me relay in game",
		"whitelist_message", "players the whitelist turns away see Minecraft's message, not the custom one",
		"whitelist_reload", "/whitelist reload goes unnoticed until the next restart",
		"login_host", "the address players join with is not read, so the server address is not filled in",
		"command_alerts", "command alerts are off",
		"advancements", "advancements are not posted to Discord",
		"death_messages", "deaths are posted as a plain \"died\" line");

	/** Mixin → target class, as seen by shouldApplyMixin. */
	private static final Map<String, String> TARGETS = new ConcurrentHashMap<>();
	/** The mixins the config declares. */
	private static final Set<String> DECLARED = ConcurrentHashMap.newKeySet();
	/** mixin -> {mixin class, target} its application left behind. */
	private static final Map<String, ClassNode[]> APPLIED = new ConcurrentHashMap<>();
	/** Computed once and cached. */
	private static Set<String> lost;

	/** Loads every target class so that its mixins are applied. */
	static void loadTargets(ClassLoader loader) {
		// Loading without initializing is enough for the mixins to apply, and static initializers
		// do not run; names are accepted with '/' or '.'.
		for (String target : TARGETS.values()) {
			try {
				Class.forName(target.replace('/', '.'), false, loader);
			} catch (Throwable ignored) {
				// Not loadable: the injector has nothing to reach.
			}
		}
	}

	/** The features a needed hook did not survive. */
	static synchronized Set<String> lost() {
		// The first result is cached and APPLIED is cleared, so mixins applied after the first
		// call are never counted.
		if (lost != null) return lost;
		Set<String> missing = new TreeSet<>();
		// A declared mixin that never reached shouldApplyMixin has no APPLIED entry and so counts
		// as lost.
		Set<String> mixins = new TreeSet<>(DECLARED);
		mixins.addAll(TARGETS.keySet());
		for (String className : mixins) {
			// Keyed by simple name, e.g. "link.madsi.fabric.mixin.UserBanListMixin" →
			// "UserBanListMixin"; mixins without a feature are skipped.
			String feature = FEATURES.get(className.substring(className.lastIndexOf('.') + 1));
			ClassNode[] nodes = APPLIED.get(className);
			// No entry means postApply never ran for that mixin.
			if (feature != null && (nodes == null || !injected(nodes[0], nodes[1]))) {
				missing.add(feature);
			}
		}
		// The class nodes are not needed any longer.
		APPLIED.clear();
		return lost = Collections.unmodifiableSet(missing);
	}

	/** Every injector must have left its call in the target. */
	static boolean injected(ClassNode mixin, ClassNode applied) {
		// A mixin with no injector methods, such as an accessor, always passes.
		for (MethodNode method : mixin.methods) {
			// The handler is found by name suffix, so a handler renamed with a prefix when merged
			// still matches.
			if (!isInjector(method) || calls(applied, method.name)) continue;
			return false;
		}
		return true;
	}

	private static boolean isInjector(MethodNode method) {
		// Both annotation lists are checked; a null list counts as empty.
		for (List<AnnotationNode> annotations : new List[]{
				method.visibleAnnotations == null ? List.of() : method.visibleAnnotations,
				method.invisibleAnnotations == null ? List.of() : method.invisibleAnnotations}) {
			for (AnnotationNode annotation : annotations) {
				// Any annotation from either injection package counts, e.g. Mixin's own or
				// MixinExtras' injectors.
				if (annotation.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")
						|| annotation.desc.startsWith("Lcom/llamalad7/mixinextras/injector/")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether any method of the class calls a method of the class itself
	 * whose name ends with the given one.
	 */
	private static boolean calls(ClassNode cls, String methodName) {
		for (MethodNode method : cls.methods) {
			for (AbstractInsnNode insn : method.instructions) {
				if (insn instanceof MethodInsnNode call
						&& call.owner.equals(cls.name)
						&& call.name.endsWith(methodName)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onLoad(String mixinPackage) {
		// Names carry the package prefix so they match the mixin class names later passed to
		// shouldApplyMixin and postApply.
		DECLARED.addAll(declared(mixinPackage, getClass().getClassLoader()));
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Only records the target: every mixin applies.
		TARGETS.put(mixinClassName, targetClassName);
		return true;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

	/** The mixin class names listed in madsi.mixins.json, prefixed with the package. */
	static Set<String> declared(String pkg, ClassLoader loader) {
		Set<String> found = new TreeSet<>();
		// Without the resource, only mixins seen by shouldApplyMixin are checked.
		try (InputStream config = loader.getResourceAsStream("madsi.mixins.json")) {
			if (config == null) return found;
			String json = new String(config.readAllBytes(), StandardCharsets.UTF_8);
			Matcher list = LIST.matcher(json);
			while (list.find()) {
				Matcher name = NAME.matcher(list.group(1));
				while (name.find()) found.add(pkg + "." + name.group(1));
			}
		} catch (IOException ignored) {
			// Unreadable: the names found so far are kept.
		}
		return found;
	}

	/**
	 * Captures each "mixins", "server" or "common" array body, e.g. "mixins": ["A", "sub.B"] gives
	 * pkg.A and pkg.sub.B.
	 */
	private static final Pattern LIST = Pattern.compile("\"(?:mixins|server|common)\"\\s*:\\s*\\[([^\\]]*)]");
	private static final Pattern NAME = Pattern.compile("\"([\\w.$]+)\"");

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
		// A mixin with several targets keeps only the last one applied; the nodes stay held until
		// lost() clears them.
		APPLIED.put(mixinClassName, new ClassNode[]{mixinInfo.getClassNode(0), targetClass});
	}

	@Override
	public String getRefMapperConfig() {
		// Null keeps the config's own refmap.
		return null;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond the config's.
		return null;
	}
}
