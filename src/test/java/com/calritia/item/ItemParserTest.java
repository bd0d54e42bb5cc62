/*
 * Feeds a YAML list of item maps to ItemParser.parse one at a time and checks both the built
 * stacks and, in order, the warnings sent to the callback. Each map mixes good and bad fields, so
 * the test shows a bad field costs only that field: the sword keeps its name, lore, unbreakable
 * flag and valid enchantment, while entries with no item or with air give null.
 */
package com.calritia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.junit.jupiter.api.Test;

class ItemParserTest {

    @Test
    void parseBuildsTheItemAndWarnsAboutEachBadFieldKeepingTheRest() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        // The sword carries two bad enchantments and a potion that does not apply to it; the
        // second entry names a potion that does not exist.
        yaml.loadFromString("""
                items:
                  - {item: diamond_sword, name: '<red>Blade', lore: [first, 2], unbreakable: true,
                     enchantments: {SHARPNESS: 2, nosuch: 1, knockback: '2'}, potion: healing}
                  - {item: potion, potion: nope}
                  - {item: splash_potion, potion: STRONG_HEALING}
                  - {item: enchanted_book, enchantments: {mending: 1}}
                  - {name: nothing}
                  - {item: air}
                """);
        List<String> warnings = new ArrayList<>();
        List<ItemStack> items = new ArrayList<>();
        for (Map<?, ?> map : yaml.getMapList("items")) {
            // Every call gets the same '#' context, which prefixes each warning.
            items.add(ItemParser.parse(map, "#", warnings::add));
        }

        ItemMeta sword = items.get(0).getItemMeta();
        assertEquals(Material.DIAMOND_SWORD, items.get(0).getType());
        assertEquals("Blade", PlainTextComponentSerializer.plainText().serialize(sword.displayName()));
        // The italic decoration is set to false, not left unset.
        assertEquals(TextDecoration.State.FALSE, sword.displayName().decoration(TextDecoration.ITALIC));
        assertEquals(List.of("first", "2"), sword.lore().stream().map(PlainTextComponentSerializer.plainText()::serialize).toList());
        assertTrue(sword.isUnbreakable());
        // Only sharpness survives: 'nosuch' is no enchantment, and knockback's quoted level '2' is
        // rejected too.
        assertEquals(Map.of("sharpness", 2), keys(sword.getEnchants()));
        // An unknown potion leaves the base type unset instead of dropping the item.
        assertNull(((PotionMeta) items.get(1).getItemMeta()).getBasePotionType());
        assertEquals("strong_healing", ((PotionMeta) items.get(2).getItemMeta()).getBasePotionType().getKey().getKey());
        EnchantmentStorageMeta book = (EnchantmentStorageMeta) items.get(3).getItemMeta();
        // On an enchanted book the enchantment goes into the stored enchantments, not onto the
        // item itself.
        assertEquals(List.of(Map.of("mending", 1), Map.of()), List.of(keys(book.getStoredEnchants()), keys(book.getEnchants())));
        assertTrue(items.get(4) == null && items.get(5) == null);

        // Warnings come in entry order, and the entry without an item is reported as 'null'.
        assertEquals(List.of("#: unknown enchantment or level 'nosuch: 1'.", "#: unknown enchantment or level 'knockback: 2'.",
                "#: 'potion' only works on POTION, SPLASH_POTION, LINGERING_POTION and TIPPED_ARROW.",
                "#: unknown potion 'nope'.", "#: 'null' is not an item, skipping it.", "#: 'air' is not an item, skipping it."),
                warnings);
    }

    /**
     * Turns enchantments into their key names, such as sharpness, so maps compare without
     * Enchantment objects.
     */
    private static Map<String, Integer> keys(Map<Enchantment, Integer> enchants) {
        Map<String, Integer> out = new java.util.HashMap<>();
        enchants.forEach((e, level) -> out.put(e.getKey().getKey(), level));
        return out;
    }
}
