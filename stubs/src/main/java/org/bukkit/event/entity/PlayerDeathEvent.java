// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** A player died: what they drop, whether they keep things, and the death message. */
public class PlayerDeathEvent extends Event {

    private final Player player;
    private final List<ItemStack> drops;
    private Component deathMessage;
    private boolean keepInventory;
    private boolean keepLevel;
    private int droppedExp;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, Component deathMessage) {
        this.player = player;
        this.drops = new ArrayList<>(drops);
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return player;
    }

    public Player getPlayer() {
        return player;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(Component message) {
        this.deathMessage = message;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keep) {
        this.keepInventory = keep;
    }

    public boolean getKeepLevel() {
        return keepLevel;
    }

    public void setKeepLevel(boolean keep) {
        this.keepLevel = keep;
    }

    public void setDroppedExp(int exp) {
        this.droppedExp = exp;
    }
}
