/*
 * Builds a chest inventory that lists the kits and, when enabled, the random kit, and records
 * which kit id sits in each slot so KitListener can map clicks back through kitAt. The menu is its
 * own InventoryHolder, so listeners can recognise it from the inventory alone. icon() builds each
 * entry by copying the base item and adding the name, description and the viewer's status line.
 */
package com.calritia.kit;

import com.calritia.item.ItemParser;
import com.calritia.message.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** The kit selection menu: one item per kit plus the random kit, each with
 *  the kit icon, description and a status line for the viewer. */
public final class KitMenu implements InventoryHolder {

    private final Inventory inventory;
    /**
     * Filled only in the constructor; slots without an entry return null from kitAt.
     */
    private final Map<Integer, String> slots = new HashMap<>();

    public KitMenu(Player viewer, KitService service, Messages messages) {
        Kits kits = service.kits();
        int count = kits.all().size() + (kits.random().enabled() ? 1 : 0);
        // Rows are count divided by 9, rounded up, then clamped to between 1 and 6. Ten entries
        // give (10+8)/9 = 2 rows, zero entries give 1 row, and anything over 54 entries gives 6
        // rows.
        int rows = Math.max(1, Math.min(6, (count + 8) / 9));
        this.inventory = Bukkit.createInventory(this, rows * 9, messages.get("kit.menu-title"));

        String choice = service.choice(viewer);
        int slot = 0;
        for (Kit kit : kits.all()) {
            // Kits beyond the last slot are left out of the menu.
            if (slot >= inventory.getSize()) {
                break;
            }
            String status;
            // A kit shows as selected only when the stored choice equals its id; otherwise canUse
            // decides between available and locked.
            if (KitService.RANDOM.equals(choice) || !kit.id().equals(choice)) {
                status = service.canUse(viewer, kit) ? "kit.status-available" : "kit.status-locked";
            } else {
                status = "kit.status-selected";
            }
            inventory.setItem(slot, icon(kit.icon(), kit.name(), kit.description(),
                    messages.get(status), kit.id().equals(choice)));
            slots.put(slot++, kit.id());
        }

        Kits.RandomKit random = kits.random();
        // The random entry goes after all kits, and only if a free slot is left.
        if (random.enabled() && slot < inventory.getSize()) {
            boolean selected = KitService.RANDOM.equals(choice);
            inventory.setItem(slot, icon(new ItemStack(random.icon()), random.name(), random.description(),
                    messages.get(selected ? "kit.status-selected" : "kit.status-available"), selected));
            slots.put(slot, KitService.RANDOM);
        }
    }

    /** A menu icon: the base item plus its name, description and a
     *  blank-line separated status line for the viewer. */
    public static ItemStack icon(ItemStack base, String name, List<String> description,
                                 Component status, boolean glow) {
        // asOne copies the base at amount 1, so the configured icon stack is never edited.
        ItemStack item = base.asOne();
        item.editMeta(meta -> {
            meta.displayName(ItemParser.text(name));
            List<Component> lore = new ArrayList<>();
            for (String line : description) {
                lore.add(ItemParser.text(line));
            }
            if (status != null) {
                lore.add(Component.empty());
                lore.add(status.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            }
            meta.lore(lore);
            // Setting every ItemFlag hides attributes, enchantments and similar tooltip lines.
            meta.addItemFlags(ItemFlag.values());
            if (glow) {
                // Adds the enchantment glint without adding a real enchantment.
                meta.setEnchantmentGlintOverride(true);
            }
        });
        return item;
    }

    /** Kit id (or {@code "random"}) at a menu slot, or null. */
    public String kitAt(int slot) {
        return slots.get(slot);
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
