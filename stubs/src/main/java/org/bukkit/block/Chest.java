// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;

/** A chest block's state; stand-in chests never pair, so the block inventory is the whole one. */
public class Chest extends BlockState implements BlockInventoryHolder {

    private final Inventory inventory;

    public Chest(Block block, Inventory inventory) {
        super(block);
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getBlockInventory() {
        return inventory;
    }
}
