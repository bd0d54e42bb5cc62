// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

/** A stack of items: type, amount and meta. */
public class ItemStack implements Cloneable, ConfigurationSerializable {

    static {
        ConfigurationSerialization.registerClass(ItemStack.class, ItemStack.class.getName());
    }

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    private ItemMeta newMeta() {
        return switch (type) {
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new PotionMeta();
            case ENCHANTED_BOOK -> new EnchantmentStorageMeta();
            case FIREWORK_ROCKET -> new FireworkMeta();
            default -> new ItemMeta();
        };
    }

    /** A copy of the meta, of the kind that fits the material; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? newMeta() : meta.clone();
    }

    /**
     * This stub always returns true and keeps meta of any kind, while Bukkit returns false when
     * the meta does not apply to the material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null || meta.isEmpty() ? null : meta.clone();
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public boolean editMeta(Consumer<? super ItemMeta> edit) {
        return editMeta(ItemMeta.class, edit);
    }

    public <M extends ItemMeta> boolean editMeta(Class<M> kind, Consumer<? super M> edit) {
        ItemMeta current = getItemMeta();
        if (!kind.isInstance(current)) {
            return false;
        }
        edit.accept(kind.cast(current));
        return setItemMeta(current);
    }

    public List<Component> lore() {
        return meta == null ? null : meta.lore();
    }

    public void lore(List<? extends Component> lore) {
        editMeta(m -> m.lore(lore));
    }

    /** The same item in a stack of one. */
    public ItemStack asOne() {
        ItemStack one = clone();
        one.setAmount(1);
        return one;
    }

    /** Equal apart from the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && isSimilar(other) && other.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta.serialize()) + "}";
    }

    @Override
    public Map<String, Object> serialize() {
        // This stub writes no data version entry, unlike Bukkit, which stores the server's data
        // version under the key v.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) {
            map.put("amount", amount);
        }
        if (meta != null) {
            map.put("meta", meta.serialize());
        }
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> saved) {
            ItemMeta meta = item.newMeta();
            meta.deserialize(saved);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Writes the items, empty slots included, as bytes that deserializeItemsFromBytes reads back. */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        // This stub writes YAML text with an "empty" marker, not the NBT bytes Paper writes, so
        // bytes from one do not read in the other.
        YamlConfiguration yaml = new YamlConfiguration();
        List<Object> list = new ArrayList<>();
        for (ItemStack item : items) {
            list.add(item == null || item.isEmpty() ? "empty" : item);
        }
        yaml.set("items", list);
        return yaml.saveToString().getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(new String(bytes, StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException e) {
            throw new IllegalArgumentException("Not serialized items", e);
        }
        List<?> list = yaml.getList("items");
        if (list == null) {
            throw new IllegalArgumentException("Not serialized items");
        }
        return list.stream().map(o -> o instanceof ItemStack item ? item : empty()).toArray(ItemStack[]::new);
    }
}
