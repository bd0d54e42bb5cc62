/*
 * Shared builders for the editor's chest screens. create makes a holder-bound inventory prefilled
 * with filler panes, and button and named build labelled items from message keys. decorate and
 * appendLore apply names and lore with italics turned off unless set. later defers GUI work to the
 * scheduler, and roman formats levels.
 */
package com.calritia.kit.editor;

import com.calritia.message.Messages;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Helper methods for GUI creation. */
final class EditorUi {

    /** Roman numerals for levels 1 to 10. */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    final Plugin plugin;
    final Messages messages;

    EditorUi(Plugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    /** Creates an {@link Inventory} for the holder, filled with filler panes. */
    Inventory create(final EditorHolder holder, final int size, final String titleKey, final TagResolver... placeholders) {
        // Passing the holder lets the inventory report it as its holder. Assigning the inventory
        // back lets holder.getInventory return it.
        Inventory inv = Bukkit.createInventory(holder, size, this.messages.get(titleKey, placeholders));
        holder.inventory = inv;

        // Every slot starts as filler, and callers overwrite or blank only the slots they use.
        for (int i = 0; i < size; i++) {
            inv.setItem(i, filler());
        }

        return inv;
    }

    /** Items in gui with a display name and optional lore. */
    ItemStack button(Material material, String nameKey, String loreKey, TagResolver... placeholders) {
        // The same placeholders fill both the name and the lore. A null loreKey gives no lore.
        return named(material,
                this.messages.get(nameKey, placeholders),
                loreKey == null ? List.of() : this.messages.getList(loreKey, placeholders));
    }

    ItemStack named(final Material material, final Component name, final List<Component> lore) {
        ItemStack item = new ItemStack(material);
        decorate(item, name, lore);
        return item;
    }

    /** Item names and lore are italic by default, so it is turned off unless set. */
    static void decorate(final ItemStack item, final Component name, final List<Component> lore) {
        item.editMeta(meta -> {
            meta.displayName(EditorUi.plain(name));
            meta.lore(lore.stream().map(EditorUi::plain).toList());
            // Adding every item flag hides tooltip extras such as attributes and enchantments.
            meta.addItemFlags(ItemFlag.values());
        });
    }

    /** Adds lines in loreKey below an existent lore. */
    void appendLore(final ItemStack item, final String loreKey, final TagResolver... placeholders) {
        item.editMeta(meta -> {
            // meta.lore() is null when the item has no lore, so that case starts from an empty
            // list.
            List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
            for (Component line : this.messages.getList(loreKey, placeholders)) {
                lore.add(EditorUi.plain(line));
            }
            meta.lore(lore);
        });
    }

    static Component plain(final Component c) {
        // decorationIfAbsent keeps italics only where the message set them explicitly.
        return c.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /** Gray glass pane with a blank name, used to fill unused slots. */
    static ItemStack filler() {
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        // The single-space name makes the pane show no visible name on hover.
        pane.editMeta(meta -> meta.displayName(Component.text(" ")));
        return pane;
    }

    void later(Runnable action) {
        // runTask runs the action on the main server thread on the next tick.
        Bukkit.getScheduler().runTask(this.plugin, action);
    }

    static boolean isEmpty(final ItemStack item) {
        // Both null and empty items count as empty.
        return item == null || item.isEmpty();
    }

    static String roman(final int level) {
        // For example, 4 gives "IV". Levels outside 1 to 10, such as 0 or 11, are printed as plain
        // numbers.
        return level >= 1 && level <= ROMAN.length ? ROMAN[level - 1] : String.valueOf(level);
    }

}
