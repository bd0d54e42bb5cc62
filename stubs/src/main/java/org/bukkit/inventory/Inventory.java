// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

/** A row of item slots with an optional holder and a title. */
public class Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public Component title() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.isEmpty() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return Arrays.stream(items).map(i -> i == null ? null : i.clone()).toArray(ItemStack[]::new);
    }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        }
        clear();
        for (int slot = 0; slot < contents.length; slot++) {
            setItem(slot, contents[slot]);
        }
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    public void clear(int slot) {
        items[slot] = null;
    }

    public boolean isEmpty() {
        return Arrays.stream(items).allMatch(i -> i == null);
    }

    /** The slots that addItem fills; all of them here, the storage slots for a player. */
    protected int storageSize() {
        return items.length;
    }

    /** Merges into like stacks first, then empty slots; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < add.length; index++) {
            ItemStack item = add[index].clone();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && item.getAmount() > 0; slot++) {
                if (items[slot] != null && items[slot].isSimilar(item) && items[slot].getAmount() < max) {
                    int moved = Math.min(item.getAmount(), max - items[slot].getAmount());
                    items[slot].setAmount(items[slot].getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            for (int slot = 0; slot < storageSize() && item.getAmount() > 0; slot++) {
                if (items[slot] == null) {
                    int moved = Math.min(item.getAmount(), max);
                    items[slot] = item.clone();
                    items[slot].setAmount(moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            if (item.getAmount() > 0) {
                left.put(index, item);
            }
        }
        return left;
    }

    /** Removes every stack similar to the item. */
    public void remove(ItemStack item) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null && items[slot].isSimilar(item)) {
                items[slot] = null;
            }
        }
    }
}
