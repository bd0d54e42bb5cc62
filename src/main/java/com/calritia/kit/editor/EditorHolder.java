/*
 * Tags each editor inventory with the screen it shows, its kit id, a page and an index, so click
 * handling can tell which screen and which entry a click belongs to. EditorUi.create stores the
 * inventory back into the holder.
 */
package com.calritia.kit.editor;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/** Bookkeeping for the editor's custom inventories. */
final class EditorHolder implements InventoryHolder {

    enum Screen { MAIN, ITEMS, DELETE, EFFECTS, EFFECT_PICK, ABILITIES, ABILITY_PICK, ABILITY_SETTINGS }

    final Screen screen;
    final String kitId;
    final int page;
    final int index;
    /**
     * EditorUi.create sets this after construction; it is null until then.
     */
    Inventory inventory;
    boolean done;

    EditorHolder(final Screen screen, final String kitId, final int page, final int index) {
        this.screen = screen;
        this.kitId = kitId;
        this.page = page;
        this.index = index;
    }

    EditorHolder(final Screen screen, final String kitId) {
        this(screen, kitId, 0, 0);
    }

    @Override
    public @NotNull Inventory getInventory() {
        return this.inventory;
    }

}
