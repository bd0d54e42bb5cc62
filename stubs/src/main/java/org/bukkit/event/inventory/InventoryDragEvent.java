// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends CancellableEvent {

    private final InventoryView view;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        this.view = view;
        this.rawSlots = rawSlots;
    }

    public InventoryView getView() {
        return view;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    public Player getWhoClicked() {
        return view.getPlayer();
    }
}
