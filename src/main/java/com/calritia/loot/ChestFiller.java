/*
 * Refills an arena's chests from the loot tables. Chest positions are grouped by chunk, and each
 * chunk is loaded asynchronously. When a chunk arrives, every chest in it is cleared and rolled
 * from its tier's table. A caller-supplied check stops the filling of chunks that load too late,
 * and an optional first pass logs tiers that have no table.
 */
package com.calritia.loot;

import com.calritia.arena.Arena;
import com.calritia.arena.BlockPos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;

/** Fills an arena's chests from the loot tables. */
public final class ChestFiller {

    private final LootTables tables;
    private final Logger logger;

    public ChestFiller(LootTables tables, Logger logger) {
        this.tables = tables;
        this.logger = logger;
    }

    /**
     * Fills the arena's chests once their chunks are loaded.
     *
     * @param stillValid whether the fill is still wanted once a chunk has loaded; checked before
     *                   any chest in that chunk is filled.
     * @param warnOnMissingTiers whether to log chests whose tier isn't in loot.yml
     */
    public void fill(Arena arena, World world, BooleanSupplier stillValid, boolean warnOnMissingTiers) {
        if (warnOnMissingTiers) warnMissingTiers(arena);
        // Group by chunk so each chunk is loaded once.
        Map<Long, List<BlockPos>> byChunk = new HashMap<>();
        for (BlockPos pos : arena.chests()) {
            // Shifting block coordinates right by 4 gives chunk coordinates, rounding toward
            // negative infinity: x=35 maps to chunk 2, and x=-1 maps to chunk -1.
            byChunk.computeIfAbsent(Chunk.getChunkKey(pos.x() >> 4, pos.z() >> 4), k -> new ArrayList<>()).add(pos);
        }
        for (List<BlockPos> chests : byChunk.values()) {
            BlockPos first = chests.get(0);
            // Async chunk loading keeps the main thread from stalling.
            world.getChunkAtAsync(first.x() >> 4, first.z() >> 4).thenAccept(chunk -> {
                if (!stillValid.getAsBoolean()) return; // invalidated while we waited for the chunk
                for (BlockPos pos : chests) {
                    // The tier is looked up per chest at fill time, so chests in the same chunk
                    // may use different tables.
                    fillOne(world, pos, arena.chestTier(pos));
                }
            });
        }
    }

    private void fillOne(World world, BlockPos pos, String tier) {
        // getState(false) gives a non-snapshot state, so inventory changes apply to the block
        // directly without an update call.
        BlockState state = world.getBlockAt(pos.x(), pos.y(), pos.z()).getState(false);
        if (!(state instanceof Chest chest)) {
            return; // not a chest anymore
        }
        Inventory inventory = chest.getBlockInventory();
        // Clearing happens even when the tier has no table, so such chests end up empty rather
        // than keeping old loot.
        inventory.clear();
        tables.get(tier).ifPresent(table -> table.fill(inventory));
    }

    private void warnMissingTiers(Arena arena) {
        // The TreeMap sorts warnings by tier name, and each missing tier is reported once with its
        // chest count.
        Map<String, Integer> missing = new TreeMap<>();
        for (BlockPos pos : arena.chests()) {
            String tier = arena.chestTier(pos);
            if (tables.get(tier).isEmpty()) {
                missing.merge(tier, 1, Integer::sum);
            }
        }
        missing.forEach((tier, count) -> logger.warning("Arena " + arena.name() + ": " + count
                + " chest(s) use tier '" + tier + "', which isn't in loot.yml. They stay empty."));
    }
}
