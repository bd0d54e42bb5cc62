// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** A 16 by 16 column of a world. */
public class Chunk {

    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public static long getChunkKey(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    public boolean addPluginChunkTicket(org.bukkit.plugin.Plugin plugin) {
        return world.chunkTickets().add(getChunkKey(x, z));
    }

    public World getWorld() {
        return world;
    }

    /** The chest states in this chunk. */
    public BlockState[] getTileEntities() {
        return getTileEntities(b -> true, false).toArray(BlockState[]::new);
    }

    public Collection<BlockState> getTileEntities(Predicate<Block> filter, boolean useSnapshot) {
        List<BlockState> states = new ArrayList<>();
        for (Block block : world.chestBlocks()) {
            if (block.getX() >> 4 == x && block.getZ() >> 4 == z && filter.test(block)) {
                states.add(block.getState());
            }
        }
        return states;
    }
}
