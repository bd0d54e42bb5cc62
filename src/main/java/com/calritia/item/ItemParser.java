/*
 * Turns one item entry from a YAML config into an ItemStack and reports each bad field through the
 * warn callback instead of throwing. parse needs a valid item type and gives up without one. After
 * that it applies the name, lore, unbreakable flag, enchantments and potion to a single ItemMeta
 * and writes that meta back at the end. A bad optional field is warned about and skipped while the
 * rest of the item is still built. text is the shared MiniMessage conversion, and KitMenu also
 * uses it for menu icons.
 */
package com.calritia.item;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/** Builds an {@link ItemStack} from a YAML item map. Text fields (name,
 *  lore) are MiniMessage; enchantments and the potion type are written as
 *  minecraft keys. Problems become one-line warnings routed through
 *  {@code warn}. */
public final class ItemParser {

    /**
     * A single MiniMessage instance is reused for all text parsing.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private ItemParser() {
    }

    /**
     * @param where a human-readable location for warnings
     * @return the item, or {@code null} if the item map has no usable type
     */
    public static ItemStack parse(Map<?, ?> map, String where, Consumer<String> warn) {
        Object rawItem = map.get("item");
        Material material = rawItem == null ? null : Material.matchMaterial(rawItem.toString());
        // Rejects unknown names, materials that are not items, and air. When the item key is
        // absent the warning quotes it as null.
        if (material == null || !material.isItem() || material.isAir()) {
            warn.accept(where + ": '" + rawItem + "' is not an item, skipping it.");
            return null;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (map.get("name") != null) {
            meta.displayName(text(map.get("name").toString()));
        }
        // Lore is read only when the value is a YAML list, so a single string is ignored; each
        // element goes through String.valueOf so numbers also work.
        if (map.get("lore") instanceof List<?> lore) {
            meta.lore(lore.stream().map(line -> text(String.valueOf(line))).toList());
        }
        // Only a real boolean true enables this, so the string "true" does not.
        if (Boolean.TRUE.equals(map.get("unbreakable"))) {
            meta.setUnbreakable(true);
        }

        if (map.get("enchantments") instanceof Map<?, ?> enchants) {
            Registry<Enchantment> registry = RegistryAccess.registryAccess()
                    .getRegistry(RegistryKey.ENCHANTMENT);
            for (Map.Entry<?, ?> e : enchants.entrySet()) {
                // The key is lowercased before parsing, so SHARPNESS becomes sharpness, which
                // fromString places in the minecraft namespace.
                NamespacedKey key = NamespacedKey.fromString(e.getKey().toString().toLowerCase(Locale.ROOT));
                Enchantment enchantment = key == null ? null : registry.get(key);
                // The level must be a YAML number; "3" written as a string is warned about. A
                // decimal is truncated by intValue, so 2.7 becomes 2.
                if (enchantment == null || !(e.getValue() instanceof Number level)) {
                    warn.accept(where + ": unknown enchantment or level '"
                            + e.getKey() + ": " + e.getValue() + "'.");
                } else if (meta instanceof EnchantmentStorageMeta book) {
                    book.addStoredEnchant(enchantment, level.intValue(), true);
                } else {
                    // The true flag ignores level restrictions, so levels above the normal maximum
                    // are kept.
                    meta.addEnchant(enchantment, level.intValue(), true);
                }
            }
        }

        if (map.get("potion") != null) {
            // Lowercased like the enchantment keys, so STRONG_HEALING and strong_healing resolve
            // alike.
            NamespacedKey key = NamespacedKey.fromString(map.get("potion").toString().toLowerCase(Locale.ROOT));
            PotionType type = key == null ? null
                    : RegistryAccess.registryAccess().getRegistry(RegistryKey.POTION).get(key);
            // The meta type is checked before the potion name, so on an item that cannot take a
            // potion the warning concerns the item even if the name is also unknown.
            if (!(meta instanceof PotionMeta potionMeta)) {
                warn.accept(where + ": 'potion' only works on POTION, SPLASH_POTION,"
                        + " LINGERING_POTION and TIPPED_ARROW.");
            } else if (type == null) {
                warn.accept(where + ": unknown potion '" + map.get("potion") + "'.");
            } else {
                potionMeta.setBasePotionType(type);
            }
        }

        // All edits were made on the meta object, so none of them reach the item until this write.
        item.setItemMeta(meta);
        return item;
    }

    /** Item names and lore are MiniMessage. Custom item names are italic by
     *  default in Minecraft; turn that off unless the author set it. */
    public static Component text(String miniMessage) {
        return MM.deserialize(miniMessage).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
