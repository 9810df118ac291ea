// Part of the stand-in for Minecraft's dedicated server plus Fabric Loader: a player's statistics and
// advancements on disk, as vanilla keeps them: world/stats/<uuid>.json ({"stats": {type: {id: n}}}),
// read when the player joins and written when the player leaves, and world/advancements/<uuid>.json,
// written when an advancement is done. The server counts play time, deaths, player kills and leaves.
package link.madsi.stubs.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Records, per player UUID, each statistic that loadStats reads or award raises, and saveStats
 * writes only those, whereas vanilla's statistics counter writes every value it holds, so a
 * statistic changed only by other calls is not saved; neither file gets the DataVersion field that
 * vanilla adds.
 */
final class PlayerFiles {
    /** The statistics each player has a value for, to write back. */
    private static final Map<UUID, Set<Stat<?>>> KNOWN = new ConcurrentHashMap<>();

    private PlayerFiles() {}

    /** A statistic of minecraft:custom, e.g. "play_time". */
    @SuppressWarnings("unchecked")
    static Stat<Identifier> custom(String id) {
        StatType<Identifier> type = (StatType<Identifier>) BuiltInRegistries.STAT_TYPE
                .getOptional(Identifier.withDefaultNamespace("custom")).orElseThrow();
        // The registry's own id object: a type keeps its statistics by identity.
        return type.get(BuiltInRegistries.CUSTOM_STAT.getOptional(Identifier.withDefaultNamespace(id)).orElseThrow());
    }

    static void award(ServerPlayer player, Stat<?> stat, int by) {
        player.getStats().increment(player, stat, by);
        KNOWN.computeIfAbsent(player.getUUID(), id -> ConcurrentHashMap.newKeySet()).add(stat);
    }

    static void loadStats(MinecraftServer server, ServerPlayer player) {
        Path file = statsFile(server, player);
        if (!Files.exists(file)) return;
        try {
            JsonObject stats = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("stats");
            if (stats == null) return;
            for (Map.Entry<String, JsonElement> category : stats.entrySet()) {
                Identifier typeId = Identifier.tryParse(category.getKey());
                StatType<?> type = typeId == null ? null : BuiltInRegistries.STAT_TYPE.getOptional(typeId).orElse(null);
                if (type == null) continue;
                for (Map.Entry<String, JsonElement> value : category.getValue().getAsJsonObject().entrySet()) {
                    Stat<?> stat = stat(type, Identifier.tryParse(value.getKey()));
                    if (stat == null) continue;
                    player.getStats().setValue(player, stat, value.getValue().getAsInt());
                    KNOWN.computeIfAbsent(player.getUUID(), id -> ConcurrentHashMap.newKeySet()).add(stat);
                }
            }
        } catch (IOException | RuntimeException e) {
            StandInServer.LOGGER.error("Couldn't read statistics file {}: {}", file, e.toString());
        }
    }

    static void saveStats(MinecraftServer server, ServerPlayer player) {
        JsonObject stats = new JsonObject();
        for (Stat<?> stat : KNOWN.getOrDefault(player.getUUID(), Set.of())) {
            String category = String.valueOf(BuiltInRegistries.STAT_TYPE.getKey(stat.getType()));
            if (!stats.has(category)) stats.add(category, new JsonObject());
            stats.getAsJsonObject(category).addProperty(key(stat), player.getStats().getValue(stat));
        }
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        write(statsFile(server, player), root);
    }

    /** Marks the advancement done (its criteria with the time now) in the player's advancements file. */
    static void saveAdvancement(MinecraftServer server, ServerPlayer player, AdvancementHolder advancement) {
        Path file = server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(player.getStringUUID() + ".json");
        JsonObject root = new JsonObject();
        try {
            if (Files.exists(file)) root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            StandInServer.LOGGER.error("Couldn't read advancements file {}: {}", file, e.toString());
        }
        JsonObject criteria = new JsonObject();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date());
        // Every criterion gets the same current time and any earlier entry for this advancement is
        // replaced, whereas vanilla records each obtained criterion at the time it was obtained.
        for (String criterion : advancement.value().criteria()) criteria.addProperty(criterion, now);
        JsonObject entry = new JsonObject();
        entry.add("criteria", criteria);
        entry.addProperty("done", true);
        root.add(advancement.id().toString(), entry);
        write(file, root);
    }

    private static <T> Stat<T> stat(StatType<T> type, Identifier id) {
        return id == null ? null : type.getRegistry().getOptional(id).map(type::get).orElse(null);
    }

    private static <T> String key(Stat<T> stat) {
        return String.valueOf(stat.getType().getRegistry().getKey(stat.getValue()));
    }

    private static Path statsFile(MinecraftServer server, ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(player.getStringUUID() + ".json");
    }

    private static void write(Path file, JsonObject json) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        } catch (IOException e) {
            StandInServer.LOGGER.error("Couldn't save {}: {}", file, e.toString());
        }
    }
}
