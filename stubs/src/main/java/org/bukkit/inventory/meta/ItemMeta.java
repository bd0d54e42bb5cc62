// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * An item's meta: display name, lore, enchantments, flags, unbreakable, glint override and
 * persistent data. It saves to and loads from a map, with text as MiniMessage.
 */
public class ItemMeta implements Cloneable {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Boolean glintOverride;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    public boolean hasLore() {
        return lore != null;
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The ignoreLevelRestriction argument is ignored here, so any level is stored and the
        // result is true whenever the level changes, where Bukkit refuses a level outside the
        // enchantment's range and returns false unless that flag is true.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Map.copyOf(enchants);
    }

    public void addItemFlags(ItemFlag... add) {
        flags.addAll(List.of(add));
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public void setEnchantmentGlintOverride(Boolean glint) {
        this.glintOverride = glint;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return serialize().isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.noneOf(ItemFlag.class);
            copy.flags.addAll(flags);
            copy.data = new PersistentDataContainer();
            copy.data.values().putAll(data.values());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What is set, as a map for saving. */
    public Map<String, Object> serialize() {
        // The keys written here (name, flags, unbreakable, glint, data) are this stub's own and
        // differ from those of Bukkit's item meta, which uses display-name for the name, so a map
        // saved here does not follow the real format.
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("name", MM.serialize(displayName));
        }
        if (lore != null) {
            map.put("lore", lore.stream().map(MM::serialize).toList());
        }
        if (!enchants.isEmpty()) {
            map.put("enchants", keyed(enchants));
        }
        if (!flags.isEmpty()) {
            map.put("flags", flags.stream().map(Enum::name).toList());
        }
        if (unbreakable) {
            map.put("unbreakable", true);
        }
        if (glintOverride != null) {
            map.put("glint", glintOverride);
        }
        if (!data.values().isEmpty()) {
            Map<String, Object> values = new LinkedHashMap<>();
            data.values().forEach((key, value) -> values.put(key.toString(), value));
            map.put("data", values);
        }
        return map;
    }

    /** Reads back what serialize wrote. */
    public void deserialize(Map<?, ?> map) {
        if (map.get("name") != null) {
            displayName = MM.deserialize(map.get("name").toString());
        }
        if (map.get("lore") instanceof List<?> lines) {
            lore = lines.stream().map(line -> MM.deserialize(String.valueOf(line))).toList();
        }
        if (map.get("enchants") instanceof Map<?, ?> levels) {
            levels.forEach((key, level) -> enchants.put(find(Enchantment.values(), key), ((Number) level).intValue()));
        }
        if (map.get("flags") instanceof List<?> names) {
            names.forEach(name -> flags.add(ItemFlag.valueOf(name.toString())));
        }
        unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
        glintOverride = map.get("glint") instanceof Boolean glint ? glint : null;
        if (map.get("data") instanceof Map<?, ?> values) {
            values.forEach((key, value) -> data.values().put(NamespacedKey.fromString(key.toString()), value));
        }
    }

    protected static Map<String, Object> keyed(Map<Enchantment, Integer> levels) {
        Map<String, Object> map = new LinkedHashMap<>();
        levels.forEach((enchantment, level) -> map.put(enchantment.getKey().toString(), level));
        return map;
    }

    protected static <T extends org.bukkit.Keyed> T find(List<T> values, Object key) {
        NamespacedKey wanted = NamespacedKey.fromString(key.toString());
        return values.stream().filter(v -> v.getKey().equals(wanted)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown key " + key));
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((ItemMeta) o).serialize().equals(serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }
}
