/*
 * Rolls a tier's loot into an inventory: the slots are shuffled, and a rolled number of them each
 * get one weighted pick.
 */
package com.calritia.loot;

import com.calritia.config.IntRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.inventory.Inventory;

/** One tier's pool: how many items a chest rolls and the weighted list to roll from. */
public record LootTable(String name, IntRange rolls, List<LootItem> items) {

    /** Rolls loot into a chest inventory, placing 'rolls' items in random slots. */
    public void fill(Inventory inventory) {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) {
            slots.add(i);
        }
        Collections.shuffle(slots);

        // The count is clamped to between 0 and the inventory size, and each item goes into a
        // distinct shuffled slot, so no item overwrites another; for example, a roll of 40 in a
        // 27-slot chest fills all 27.
        int count = Math.min(Math.max(0, rolls.roll()), slots.size());
        for (int i = 0; i < count; i++) {
            inventory.setItem(slots.get(i), pick().create());
        }
    }

    private LootItem pick() {
        int total = 0;
        for (LootItem item : items) {
            total += item.weight();
        }
        // This is a weighted pick. With weights 3 and 1, the total is 4 and the dart is 0 to 3.
        // Darts 0 to 2 fall below zero on the first item, while dart 3 reaches the second. nextInt
        // needs a total above 0.
        int dart = ThreadLocalRandom.current().nextInt(total);
        for (LootItem item : items) {
            dart -= item.weight();
            if (dart < 0) {
                return item;
            }
        }
        return items.getLast();
    }
}
