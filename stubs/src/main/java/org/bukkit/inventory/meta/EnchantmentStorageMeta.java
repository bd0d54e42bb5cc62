// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;

/** An enchanted book's meta: the enchantments it stores. */
public class EnchantmentStorageMeta extends ItemMeta {

    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The ignoreLevelRestriction argument is ignored here, so every level is stored, where
        // Bukkit refuses a level outside the enchantment's range and returns false unless that
        // flag is true.
        return !Objects.equals(stored.put(enchantment, level), level);
    }

    public Map<Enchantment, Integer> getStoredEnchants() {
        return Map.copyOf(stored);
    }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (!stored.isEmpty()) {
            map.put("stored-enchants", keyed(stored));
        }
        return map;
    }

    @Override
    public void deserialize(Map<?, ?> map) {
        super.deserialize(map);
        if (map.get("stored-enchants") instanceof Map<?, ?> levels) {
            levels.forEach((key, level) -> stored.put(find(Enchantment.values(), key), ((Number) level).intValue()));
        }
    }
}
