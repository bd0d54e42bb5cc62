// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.block;

import org.bukkit.Material;

/** A block's state as the plugin reads it. */
public class BlockState {

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return block.getType();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }
}
