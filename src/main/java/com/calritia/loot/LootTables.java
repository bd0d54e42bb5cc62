/*
 * Parses loot.yml into one LootTable per tier, copying the bundled file first if none exists. load
 * clears and rebuilds the map, lowercasing tier names so that get matches any case. Bad values are
 * replaced with defaults and bad items are skipped, and each problem is logged with a loot.yml
 * prefix. The map keeps file order, which tierNames and the load summary follow.
 */
package com.calritia.loot;

import com.calritia.config.IntRange;
import com.calritia.item.ItemParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads loot.yml: tier name to loot table. */
public final class LootTables {

    /** The tier for chests without one set; should exist in loot.yml. */
    public static final String DEFAULT_TIER = "normal";

    private final JavaPlugin plugin;
    private final Map<String, LootTable> tables = new LinkedHashMap<>();

    public LootTables(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public Optional<LootTable> get(String tier) {
        // The tier is lowercased to match the keys stored by load, so 'Rare' finds the 'rare'
        // table.
        return Optional.ofNullable(tables.get(tier.toLowerCase(Locale.ROOT)));
    }

    public Set<String> tierNames() {
        // This is a read-only view, so it reflects later reloads rather than being a snapshot.
        return Collections.unmodifiableSet(tables.keySet());
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "loot.yml");
        if (!file.exists()) {
            plugin.saveResource("loot.yml", false);
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        // Clearing first drops tiers that were removed from the file since the last load.
        tables.clear();
        ConfigurationSection tiers = yaml.getConfigurationSection("tiers");
        if (tiers != null) {
            for (String name : tiers.getKeys(false)) {
                ConfigurationSection sec = tiers.getConfigurationSection(name);
                if (sec != null) {
                    // Two names that differ only in case share a key, and the later one replaces
                    // the earlier.
                    loadTier(name.toLowerCase(Locale.ROOT), sec);
                }
            }
        }

        if (!tables.containsKey(LootTables.DEFAULT_TIER)) {
            warn("there is no '" + LootTables.DEFAULT_TIER + "' tier. Chests without a tier set will stay empty.");
        }
        plugin.getLogger().info("Loaded " + tables.size() + " loot tier(s): " + String.join(", ", tables.keySet()));
    }

    private void loadTier(String name, ConfigurationSection sec) {
        IntRange rolls = IntRange.parse(sec.get("rolls"), new IntRange(4, 6));
        // A value that IntRange.parse rejects, or one with a negative minimum, falls back to 4-6.
        if (rolls == null || rolls.min() < 0) {
            warn("tier '" + name + "': rolls '" + sec.get("rolls") + "' is not a number or range like 4-6. Using 4-6.");
            rolls = new IntRange(4, 6);
        }

        List<LootItem> items = new ArrayList<>();
        List<Map<?, ?>> raw = sec.getMapList("items");
        for (int i = 0; i < raw.size(); i++) {
            // Positions in warnings are 1-based, so the first list entry is item #1.
            LootItem item = parseItem("tier '" + name + "' item #" + (i + 1), raw.get(i));
            if (item != null) {
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            warn("tier '" + name + "' has no valid items; its chests stay empty.");
        }
        // List.copyOf makes the table's item list immutable.
        tables.put(name, new LootTable(name, rolls, List.copyOf(items)));
    }

    private LootItem parseItem(String where, Map<?, ?> map) {
        ItemStack item = ItemParser.parse(map, where, this::warn);
        if (item == null) {
            return null;
        }

        IntRange amount = IntRange.parse(map.get("amount"), new IntRange(1, 1));
        // An amount that cannot be parsed or is below 1 is replaced by a fixed amount of 1.
        if (amount == null || amount.min() < 1) {
            warn(where + ": amount '" + map.get("amount") + "' is not a number or range like 1-3. Using 1.");
            amount = new IntRange(1, 1);
        }
        // A missing or non-numeric weight counts as 1. A Number is truncated by intValue, so 2.7
        // becomes 2 and 0.5 becomes 0, which the next check rejects.
        int weight = map.get("weight") instanceof Number n ? n.intValue() : 1;
        if (weight <= 0) {
            warn(where + ": weight must be above 0, skipping it.");
            return null;
        }
        return new LootItem(item, amount, weight);
    }

    private void warn(String message) {
        plugin.getLogger().warning("loot.yml: " + message);
    }
}
