// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (a few items, blocks and stat types).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.StatType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = items();
    public static final Registry<Block> BLOCK = blocks();
    /** The custom statistics (play time, jumps, ...), registered as ids. */
    public static final Registry<Identifier> CUSTOM_STAT = customStats();
    public static final Registry<StatType<?>> STAT_TYPE = statTypes();

    private BuiltInRegistries() {}

    private static Registry<Item> items() {
        MappedRegistry<Item> r = new MappedRegistry<>();
        // Only these seven items are registered, each a plain new Item, where vanilla's item
        // registry holds every game item.
        for (String id : new String[]{"stone", "dirt", "diamond", "diamond_sword", "bread", "crafting_table", "oak_log"}) {
            r.register(Identifier.withDefaultNamespace(id), new Item());
        }
        return r;
    }

    private static Registry<Block> blocks() {
        MappedRegistry<Block> r = new MappedRegistry<>();
        // Only these five blocks are registered, where vanilla's block registry holds every game
        // block.
        for (String id : new String[]{"stone", "dirt", "diamond_ore", "crafting_table", "oak_log"}) {
            r.register(Identifier.withDefaultNamespace(id), new Block());
        }
        return r;
    }

    private static Registry<Identifier> customStats() {
        MappedRegistry<Identifier> r = new MappedRegistry<>();
        for (String id : new String[]{"play_time", "deaths", "jump", "player_kills", "mob_kills", "walk_one_cm", "leave_game"}) {
            Identifier stat = Identifier.withDefaultNamespace(id);
            r.register(stat, stat);
        }
        return r;
    }

    private static Registry<StatType<?>> statTypes() {
        MappedRegistry<StatType<?>> r = new MappedRegistry<>();
        StatType<Identifier> custom = r.register(Identifier.withDefaultNamespace("custom"), new StatType<>(CUSTOM_STAT));
        // As in vanilla, every custom statistic exists from the start; the others on first use.
        for (Identifier stat : CUSTOM_STAT) custom.get(stat);
        // Only custom, mined, crafted and used exist here; vanilla also registers broken,
        // picked_up, dropped, killed and killed_by.
        r.register(Identifier.withDefaultNamespace("mined"), new StatType<>(BLOCK));
        r.register(Identifier.withDefaultNamespace("crafted"), new StatType<>(ITEM));
        r.register(Identifier.withDefaultNamespace("used"), new StatType<>(ITEM));
        return r;
    }
}
