/*
 * Builds a configurable item that takes a player out of their game when right-clicked, and reacts
 * to clicks on it. give marks the stack with a boolean under a key tied to the plugin, and
 * isLeaveItem recognises it only by that mark, whatever its material or name. onInteract keeps
 * only main-hand right clicks on a marked item, cancels the event, and then either has the game
 * manager take the player out or deletes the item. setGames must be called before any click
 * reaches onInteract, since games is used there without a null check.
 */
package com.calritia.game;

import com.calritia.config.Settings;
import com.calritia.message.Messages;

import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The configurable "Leave Game" item, so a player can leave an arena without
 * the command. It is tagged so it can be told apart from the player's own
 * items, and right-clicking it leaves the game (or just removes the stray item
 * outside of one).
 */
public final class LeaveItem implements Listener {

    /**
     * Made in the plugin's namespace as "leave_item"; only the presence of a value under it is
     * checked.
     */
    private final NamespacedKey key;
    private final Messages messages;
    private final Supplier<Settings> settings;
    /**
     * Not final and not set by the constructor; null until setGames.
     */
    private GameManager games;

    public LeaveItem(Plugin plugin, Messages messages, Supplier<Settings> settings) {
        this.key = new NamespacedKey(plugin, "leave_item");
        this.messages = messages;
        this.settings = settings;
    }

    // Set after construction.
    public void setGames(GameManager games) {
        this.games = games;
    }

    /** Puts the leave item into its configured slot, if enabled. */
    void give(Player player) {
        Settings.LobbyItem cfg = settings.get().leaveItem();
        if (!cfg.enabled()) {
            return;
        }
        // A fresh stack of the configured material on every call, so earlier copies are not
        // reused.
        ItemStack item = new ItemStack(cfg.item());
        item.editMeta(meta -> {
            // Item names and lore render in italics by default, so italics are turned off wherever
            // the message does not set them itself.
            meta.displayName(messages.get("leave-item.name")
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            meta.lore(messages.getList("leave-item.lore").stream()
                    .<Component>map(c -> c.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE))
                    .toList());
            meta.getPersistentDataContainer().set(key, PersistentDataType.BOOLEAN, true);
        });
        // Overwrites whatever the player holds in the configured slot.
        player.getInventory().setItem(cfg.slot(), item);
    }

    private boolean isLeaveItem(ItemStack item) {
        // hasItemMeta is checked first so plain stacks never need their meta read.
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer()
                        .has(key, PersistentDataType.BOOLEAN);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return; // fire once per click, not once per hand
        }
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (!isLeaveItem(event.getItem())) {
            return;
        }
        // Never let the tagged item interact with the world (opening containers,
        // placing, etc.).
        event.setCancelled(true);

        Player player = event.getPlayer();
        if (games.gameOf(player).isPresent()) {
            games.leave(player);
        } else {
            // Outside a game the item is useless, so every stack equal to the clicked one is taken
            // from the inventory.
            player.getInventory().remove(event.getItem());
        }
    }
}
