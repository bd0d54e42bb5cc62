/*
 * Fills a 27-slot chest from a LootTable and counts the non-empty stacks left. The first test
 * covers the roll count, the chest size, the stack cap and an empty item list. The second checks
 * weighted picks statistically over many fills.
 */
package com.calritia.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritia.config.IntRange;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class LootTableTest {

    private static LootItem item(Material type, int amount, int weight) {
        // Min and max are both amount, so every roll of this item gives exactly that many.
        return new LootItem(new ItemStack(type), new IntRange(amount, amount), weight);
    }

    private static List<ItemStack> fill(LootTable table) {
        Inventory chest = Bukkit.createInventory(null, 27, Component.text("Chest"));
        table.fill(chest);
        return Arrays.stream(chest.getContents()).filter(Objects::nonNull).filter(i -> !i.isEmpty()).toList();
    }

    @Test
    void aFillPutsRolledItemsInDistinctSlotsCappedByTheChestAndStack() {
        // 80 stone exceeds a stack and is cut to 64, and 40 rolls can use only the 27 slots. With
        // no items, nothing is placed even with five rolls.
        List<LootItem> stone = List.of(item(Material.STONE, 80, 1));
        assertEquals(3, fill(new LootTable("t", new IntRange(3, 3), stone)).size());
        List<ItemStack> full = fill(new LootTable("t", new IntRange(40, 40), stone));
        assertEquals(27, full.size());
        assertTrue(full.stream().allMatch(i -> i.getType() == Material.STONE && i.getAmount() == 64), full::toString);
        assertEquals(0, fill(new LootTable("t", new IntRange(5, 5), List.of())).size());
    }

    @Test
    void picksFollowTheWeights() {
        // Weights 3 and 1 give diamond three picks in four, with 27 picks per fill.
        LootTable table = new LootTable("t", new IntRange(27, 27),
                List.of(item(Material.DIAMOND, 1, 3), item(Material.EMERALD, 1, 1)));
        int diamonds = 0;
        for (int i = 0; i < 40; i++) {
            diamonds += (int) fill(table).stream().filter(s -> s.getType() == Material.DIAMOND).count();
        }
        // 1080 picks, three in four of them diamonds: 810 expected, the bounds are five deviations off.
        assertTrue(diamonds > 740 && diamonds < 880, "diamonds " + diamonds);
    }
}
