// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {

    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public InventoryView getView() {
        return view;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public Player getWhoClicked() {
        return view.getPlayer();
    }

    /** The inventory the clicked raw slot is in, or null outside the window. */
    public Inventory getClickedInventory() {
        return rawSlot < 0 ? null : view.getInventory(rawSlot);
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        return rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
    }

    public ItemStack getCursor() {
        return view.getCursor();
    }
}
