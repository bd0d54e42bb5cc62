// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event.player;

import org.bukkit.event.CancellableEvent;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends CancellableEvent {

    private final Player player;
    private final Action action;
    private final ItemStack item;
    private final Block block;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block block, EquipmentSlot hand) {
        this.player = player;
        this.action = action;
        this.item = item;
        this.block = block;
        this.hand = hand;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return block;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    /**
     * This stub keeps the flag apart from the cancelled state, whereas in Bukkit cancelling the
     * event denies block use and a denied block reads as cancelled.
     */
    private Event.Result useBlock = Event.Result.DEFAULT;

    public Event.Result useInteractedBlock() {
        return useBlock;
    }

    public void setUseInteractedBlock(Event.Result result) {
        this.useBlock = result;
    }
}
