// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Two paired chests; the stand-in never pairs chests, so none is ever made. */
public class DoubleChest implements InventoryHolder {

    private final Chest left;
    private final Chest right;

    public DoubleChest(Chest left, Chest right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    @Override
    public Inventory getInventory() {
        return left.getInventory();
    }
}
