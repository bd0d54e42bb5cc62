/*
 * Describes one weighted loot entry and produces independent item stacks from its template.
 */
package com.calritia.loot;

import com.calritia.config.IntRange;

import org.bukkit.inventory.ItemStack;

/** A listed loot item: its shared stack template, how many it rolls, and its relative chance. */
public record LootItem(ItemStack template, IntRange amount, int weight) {

    /** A fresh copy of the template with a rolled amount. */
    public ItemStack create() {
        ItemStack item = template.clone();
        // Rolled amounts above the item's stack limit are capped; for example, a roll of 80 on a
        // 64-stack item gives 64.
        item.setAmount(Math.min(amount.roll(), item.getMaxStackSize()));
        return item;
    }
}
