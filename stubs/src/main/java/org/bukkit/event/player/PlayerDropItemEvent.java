// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event.player;

import org.bukkit.event.CancellableEvent;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDropItemEvent extends CancellableEvent {

    private final Player player;
    private final ItemStack item;

    public PlayerDropItemEvent(Player player, ItemStack item) {
        this.player = player;
        this.item = item;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemDrop() {
        return item;
    }
}
