package link.madsi.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.madsi.core.chat.ChatRender;
import link.madsi.core.config.AnnotatedConfigs;
import link.madsi.core.config.ConfigRoot;
import link.madsi.core.config.ConfigWriter;
import link.madsi.core.config.CoreValidator;
import link.madsi.core.platform.InstalledExtension;
import link.madsi.core.platform.TeamSpec;
import link.madsi.core.util.JarHasher;
import link.madsi.grim.GrimRelay;
import link.madsi.modded.ModdedPlatformAdapter;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;
import net.minecraft.core.Registry;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.TeamColor;

/**
 * Fabric platform adapter built on the shared {@link ModdedPlatformAdapter}.
 */
public class FabricPlatformAdapter extends ModdedPlatformAdapter {

    /** Platform pseudo-mods that are never reported as installed mods or extensions. */
    private static final Set<String> SKIP_MODS = Set.of("java", "minecraft");

    public FabricPlatformAdapter(MinecraftServer server) {
        super(server);
    }

    @Override
    public String platformName() {
        return "fabric";
    }

    @Override
    public String modVersion() {
        // Falls back to 0.1.0 when the madsi container can't be found.
        return FabricLoader.getInstance().getModContainer(MadsiFabricMod.MOD_ID)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("0.1.0");
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public Set<String> anticheats() {
        // Only claim Grim when its API actually bound.
        return FabricLoader.getInstance().isModLoaded("grimac") && GrimRelay.hooked() ? Set.of("grim") : Set.of();
    }

    @Override
    public List<ConfigRoot> configRoots() {
        List<ConfigRoot> roots = new ArrayList<>();
        ConfigRoot dir = ConfigRoot.of("config", FabricLoader.getInstance().getConfigDir(), null);
        if (dir != null) roots.add(dir);
        // Forge Config API Port keeps server configs under the world's serverconfig directory, exposed as a root named by its path relative to the working directory.
        if (FCAP) {
            Path world = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig")
                    .toAbsolutePath().normalize();
            // The root name is the world's serverconfig path relative to the working directory,
            // with '/' separators on every OS: working dir /srv and world /srv/world give
            // "world/serverconfig".
            ConfigRoot serverCfg = ConfigRoot.of(Path.of("").toAbsolutePath().relativize(world)
                    .toString().replace('\\', '/'), world, null);
            if (serverCfg != null) roots.add(serverCfg);
        }
        // The game folder, read flat as a tier-1 root: server.properties is edited there by form or line only.
        ConfigRoot game = ConfigRoot.of("server", gameDir(), null, true);
        if (game != null) roots.add(game);
        return roots;
    }

    /**
     * Both flags are read once, when the class initializes, so a mod's presence is fixed for the
     * adapter's lifetime.
     */
    private static final boolean FCAP = FabricLoader.getInstance().isModLoaded("forgeconfigapiport");
    private static final boolean MIDNIGHT = FabricLoader.getInstance().isModLoaded("midnightlib");

    /** Annotation-declared-config libs; mods declaring a dependency on one are scanned by {@link AnnotatedConfigs}. */
    private static final Set<String> ANNOTATED_LIBS = Set.of("cloth-config", "cloth-config2", "owo", "owo-lib");

    /** Annotated configs, scanned lazily on first use. */
    private volatile List<AnnotatedConfigs.Found> annotated;

    private Map<Path, JsonObject> annotatedConfigs() {
        List<AnnotatedConfigs.Found> found = annotated;
        // Double-checked locking: the volatile field is read once outside the lock, and the scan
        // runs at most once even under concurrent first calls.
        if (found == null) synchronized (this) {
            if (annotated == null) {
                List<AnnotatedConfigs.Mod> opted = new ArrayList<>();
                for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                    if (mod.getMetadata().getDependencies().stream()
                            .anyMatch(dep -> ANNOTATED_LIBS.contains(dep.getModId())))
                        opted.add(new AnnotatedConfigs.Mod(mod.getMetadata().getId(),
                                AnnotatedConfigs.Source.of(mod.getRootPaths())));
                }
                var lang = Language.getInstance();
                // Untranslated keys map to null rather than to a fallback string, so the scan can
                // tell them apart.
                annotated = AnnotatedConfigs.scan(opted, key -> lang.has(key) ? lang.getOrDefault(key) : null);
            }
            // Re-read under the lock so a thread that lost the race uses the winner's scan.
            found = annotated;
        }
        // Only the scan is cached; the path-to-document map is rebuilt from it on every call.
        return AnnotatedConfigs.files(found, FabricLoader.getInstance().getConfigDir());
    }

    @Override
    public Map<Path, String> configOwners() {
        Map<Path, String> owners = new HashMap<>();
        if (FCAP) owners.putAll(FcapForms.owners());
        // putIfAbsent keeps the FCAP owner when FCAP and midnightlib both claim a path.
        if (MIDNIGHT) MidnightForms.byPath().forEach((path, form) -> owners.putIfAbsent(path, form.modId()));
        return owners;
    }

    @Override
    public Map<Path, String> configDocs() {
        Map<Path, String> owners = new HashMap<>();
        // Each annotated document carries its owning mod id under "modId".
        annotatedConfigs().forEach((path, doc) -> owners.put(path, doc.get("modId").getAsString()));
        return owners;
    }

    @Override
    public JsonObject configSchema(Path path) {
        // FCAP schema wins, then midnightlib, then annotated configs; a path none of them knows
        // yields null.
        if (FCAP) {
            JsonObject fcap = FcapForms.schema(path);
            if (fcap != null) return fcap;
        }
        MidnightForms.Config midnight = MIDNIGHT ? MidnightForms.byPath().get(path) : null;
        if (midnight != null) return MidnightForms.schema(midnight);
        JsonObject doc = annotatedConfigs().get(path);
        // The caller gets a copy, so its edits don't reach the document in the map.
        return doc == null ? null : doc.deepCopy();
    }

    @Override
    public JsonObject applyConfigValues(Path path, JsonArray values, boolean dryRun) {
        // FCAP forms first, then midnightlib, then the shared default.
        if (FCAP) {
            JsonObject fcap = FcapForms.apply(path, values, dryRun);
            if (fcap != null) return fcap;
        }
        MidnightForms.Config midnight = MIDNIGHT ? MidnightForms.byPath().get(path) : null;
        // midnightlib is only asked for paths it owns; all others fall to the shared default.
        return midnight == null ? super.applyConfigValues(path, values, dryRun)
                : MidnightForms.apply(midnight, values, dryRun);
    }

    @Override
    public ConfigWriter.Validator configValidator() {
        // TOML is checked with nightconfig's parser when FCAP is present; everything else goes to the core validator.
        return new CoreValidator() {
            @Override
            public boolean supports(String format) {
                // && binds tighter than ||, so this is (toml and FCAP) or whatever the core
                // validator supports.
                return format.equals("toml") && FCAP || super.supports(format);
            }

            @Override
            public String check(String format, String text) {
                return format.equals("toml") && FCAP ? FcapForms.checkToml(text) : super.check(format, text);
            }
        };
    }

    @Override
    public String proxyForwarding() {
        // Velocity forwarding is reported only when fabricproxy-lite is loaded and a forwarding secret is configured.
        return FabricLoader.getInstance().isModLoaded("fabricproxy-lite")
                && velocitySecretSet(System.getenv(), FabricLoader.getInstance().getConfigDir()) ? "velocity" : null;
    }

    /** Matches fabricproxy-lite's {@code secret = "..."} (or single-quoted) line. */
    private static final Pattern SECRET_LINE = Pattern.compile(
            "^\\s*secret\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|'([^']*)')");

    /** Whether a forwarding secret is set in the config dir's {@code FabricProxy-Lite.toml} or via {@code FABRIC_PROXY_SECRET} / {@code FABRIC_PROXY_SECRET_FILE}, the environment taking precedence over the file. */
    static boolean velocitySecretSet(Map<String, String> env, Path configDir) {
        // Stays null if the file is missing or unreadable; the IOException is swallowed.
        String secret = null;
        try {
            for (String line : Files.readAllLines(configDir.resolve("FabricProxy-Lite.toml"))) {
                Matcher m = SECRET_LINE.matcher(line);
                // Every matching line overwrites the previous one, so the last secret line wins.
                // Group 1 is the double-quoted body with escapes left as written, group 2 the
                // single-quoted body.
                if (m.find()) secret = m.group(1) != null ? m.group(1) : m.group(2);
            }
        } catch (IOException ignored) { }
        // FABRIC_PROXY_SECRET beats FABRIC_PROXY_SECRET_FILE, and either beats the toml file. An
        // unreadable secret file leaves the toml value in place.
        if (env.get("FABRIC_PROXY_SECRET") != null) secret = env.get("FABRIC_PROXY_SECRET");
        else if (env.get("FABRIC_PROXY_SECRET_FILE") != null) {
            try { secret = Files.readString(Path.of(env.get("FABRIC_PROXY_SECRET_FILE"))); }
            catch (IOException ignored) { }
        }
        // An empty secret counts as unset.
        return secret != null && !secret.isEmpty();
    }

    /** Overworld clock time reduced to the 24000-tick day. */
    @Override
    protected long dayTime(ServerLevel overworld) {
        // E.g. clock time 30000 gives 6000.
        return overworld.getOverworldClockTime() % 24000L;
    }

    /** {@link #SKIP_MODS} is filtered out - callers ask for real mod ids, not platform pseudo-mods. */
    @Override
    public Set<String> loadedModIds() {
        Set<String> ids = new HashSet<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods())
            if (!SKIP_MODS.contains(mod.getMetadata().getId())) ids.add(mod.getMetadata().getId());
        return ids;
    }

    /** Only top-level mods are listed; mods nested inside another mod's jar have a containing mod and are skipped. */
    @Override
    public List<InstalledExtension> listExtensions() {
        List<InstalledExtension> out = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            ModMetadata meta = mod.getMetadata();
            if (SKIP_MODS.contains(meta.getId())) continue;
            // A nested mod's parent is listed instead, so jar-in-jar libraries don't appear as
            // separate extensions.
            if (mod.getContainingMod().isPresent()) continue;
            List<String> authors = new ArrayList<>();
            for (Person p : meta.getAuthors()) authors.add(p.getName());
            String side = switch (meta.getEnvironment()) {
                case CLIENT -> "client";
                case SERVER -> "server";
                // Any environment other than client-only or server-only is reported as "both".
                default -> "both";
            };
            String desc = meta.getDescription();
            String homepage = meta.getContact().get("homepage").orElse(null);
            String sources = meta.getContact().get("sources").orElse(null);
            String issues = meta.getContact().get("issues").orElse(null);
            // Null when the mod isn't a single jar on disk; the hash-derived and path arguments
            // below are then all null. The hash array's elements are passed in the order 1, 2, 0.
            String[] jar = hashJar(mod);
            out.add(new InstalledExtension(meta.getId(), meta.getName(),
                    meta.getVersion().getFriendlyString(),
                    desc == null || desc.isBlank() ? null : desc, authors, side,
                    jar != null ? jar[1] : null, jar != null ? jar[2] : null, jar != null ? jar[0] : null,
                    homepage, sources, issues, meta.getIconPath(256).orElse(null),
                    jar != null ? jarOf(mod) : null));
        }
        return out;
    }

    /** The mod's jar path, or null when it isn't a single jar on disk - the same guard {@link #hashJar} applies. */
    private static Path jarOf(ModContainer mod) {
        if (mod.getOrigin().getKind() != ModOrigin.Kind.PATH) return null;
        List<Path> paths = mod.getOrigin().getPaths();
        return paths.size() == 1 ? paths.get(0) : null;
    }

    /** Cached {@link JarHasher} result for the mod's single on-disk jar, or null when there is no single jar file. */
    private static String[] hashJar(ModContainer mod) {
        if (mod.getOrigin().getKind() != ModOrigin.Kind.PATH) return null;
        List<Path> paths = mod.getOrigin().getPaths();
        if (paths.size() != 1) return null;
        return JarHasher.hashCached(paths.get(0));
    }

    @Override
    protected Set<String> tags(ServerPlayer player) {
        return player.entityTags();
    }

    /** A resolvable id is accepted only if the registry key of its value prints back as exactly {@code id}. */
    @Override
    protected <T> T registryValue(Registry<T> registry, String id) {
        Identifier parsed = Identifier.tryParse(id);
        T value = parsed == null ? null : registry.getOptional(parsed).orElse(null);
        // Rejects ids that only resolve through parsing defaults: "stone" parses to
        // minecraft:stone, whose key prints as "minecraft:stone", not "stone".
        return value != null && id.equals(String.valueOf(registry.getKey(value))) ? value : null;
    }

    @Override
    public void setManagedTeam(String uuid, TeamSpec spec, String prefix) {
        ServerPlayer player = player(uuid);
        if (player == null) return;
        ServerScoreboard scoreboard = server.getScoreboard();
        String holder = player.getScoreboardName();
        // Drop any membership we own, so switching (or removing) never strands a player on an old managed team.
        PlayerTeam current = scoreboard.getPlayersTeam(holder);
        // Only a team whose name starts with prefix is left here; membership of any other team is
        // not removed at this step.
        if (current != null && current.getName().startsWith(prefix)) scoreboard.removePlayerFromTeam(holder, current);
        if (spec == null) return;

        String teamName = prefix + spec.name();
        PlayerTeam team = scoreboard.getPlayerTeam(teamName);
        // The team is reused if it exists, and every setting below is reapplied on each call, so a
        // changed spec reaches all its members.
        if (team == null) team = scoreboard.addPlayerTeam(teamName);
        team.setColor(Optional.of(TeamColor.byName(spec.color())));
        team.setAllowFriendlyFire(spec.friendlyFire());
        team.setSeeFriendlyInvisibles(spec.seeFriendlyInvisibles());
        team.setCollisionRule(collisionByName(spec.collisionRule()));
        team.setNameTagVisibility(visibilityByName(spec.nametagVisibility()));
        team.setDeathMessageVisibility(visibilityByName(spec.deathMessageVisibility()));
        // A null or blank prefix clears it to an empty component; the suffix is handled the same
        // way.
        team.setPlayerPrefix(spec.prefix() == null || spec.prefix().isBlank() ? Component.empty()
                : renderSpans(ChatRender.legacy(spec.prefix(), null)));
        team.setPlayerSuffix(spec.suffix() == null || spec.suffix().isBlank() ? Component.empty()
                : renderSpans(ChatRender.legacy(spec.suffix(), null)));
        // The player joins only after the team is fully configured.
        scoreboard.addPlayerToTeam(holder, team);
    }

    @Override
    public Path modsDir() {
        return FabricLoader.getInstance().getGameDir().resolve("mods");
    }

    /** Display names of the loaded mods that hard-depend on {@code extension}, each reported by its outermost containing mod. */
    @Override
    public List<String> dependentsOf(InstalledExtension extension) {
        return dependentsOf(FabricLoader.getInstance().getAllMods(), extension.id());
    }

    /** Mods that are {@code modId} or nested inside it contribute their ids and {@code provides} to the target set; every other mod with a {@code depends} edge into that set is reported by the name of its outermost containing mod, climbed via {@code getContainingMod}. */
    static List<String> dependentsOf(Collection<ModContainer> loaded, String modId) {
        Set<String> ids = new HashSet<>();
        for (ModContainer mod : loaded) {
            // Walks from the mod up its containing-mod chain; a mod matches if it or any ancestor
            // has id modId.
            Optional<ModContainer> cur = Optional.of(mod);
            while (cur.isPresent()) {
                if (cur.get().getMetadata().getId().equals(modId)) {
                    // The matched mod's own id and provides are added, not the ancestor's. E.g.
                    // "a" containing "b" that provides "c" gives {a, b, c}.
                    ids.add(mod.getMetadata().getId());
                    ids.addAll(mod.getMetadata().getProvides());
                    break;
                }
                cur = cur.get().getContainingMod();
            }
        }
        Set<String> dependents = new LinkedHashSet<>();
        for (ModContainer mod : loaded) {
            // Members of the target set are skipped, so the extension and its nested jars never
            // list themselves.
            if (ids.contains(mod.getMetadata().getId())) continue;
            // Only DEPENDS edges count; other dependency kinds are ignored.
            if (!mod.getMetadata().getDependencies().stream().anyMatch(dep ->
                    dep.getKind() == ModDependency.Kind.DEPENDS && ids.contains(dep.getModId()))) continue;
            ModContainer root = mod;
            while (root.getContainingMod().isPresent()) root = root.getContainingMod().get();
            // Dependents are keyed by outer mod name, so several nested mods of one outer mod
            // yield one entry, in first-seen order.
            dependents.add(root.getMetadata().getName());
        }
        return new ArrayList<>(dependents);
    }

    /** The first origin path of the {@code madsi} container, or null when it isn't loaded from a path. */
    @Override
    public Path updaterJarPath() {
        // With several origin paths, only the first is returned.
        return FabricLoader.getInstance().getModContainer(MadsiFabricMod.MOD_ID)
                .filter(container -> container.getOrigin().getKind() == ModOrigin.Kind.PATH)
                .flatMap(container -> container.getOrigin().getPaths().stream().findFirst())
                .orElse(null);
    }
}
