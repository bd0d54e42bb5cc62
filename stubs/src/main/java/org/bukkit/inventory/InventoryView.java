// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/**
 * An open inventory: the top inventory's raw slots come first, then the player's main inventory
 * (slots 9-35) and hotbar (0-8).
 */
public class InventoryView {

    private final Player player;
    private final Inventory top;
    private final PlayerInventory bottom;

    public InventoryView(Player player, Inventory top, PlayerInventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public PlayerInventory getBottomInventory() {
        return bottom;
    }

    public int countSlots() {
        return top.getSize() + 36;
    }

    /** The inventory that holds a raw slot. */
    public Inventory getInventory(int rawSlot) {
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index within getInventory(rawSlot). */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }

    public ItemStack getItem(int rawSlot) {
        return getInventory(rawSlot).getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        getInventory(rawSlot).setItem(convertSlot(rawSlot), item);
    }

    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }
}
