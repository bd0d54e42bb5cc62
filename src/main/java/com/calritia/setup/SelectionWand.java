/*
 * Turns a blaze rod carrying a boolean persistent-data flag into a two-corner selection tool for
 * players with calritia.admin. createItem builds the tagged rod, and isWand checks only that flag,
 * so name and lore play no part. onInteract records the clicked block into a per-player Selection,
 * with left click setting corner 1 and right click corner 2. onBreak stops the wand from breaking
 * blocks. onQuit drops the player's selection, and other code reads corners through
 * selection(player).
 */
package com.calritia.setup;

import com.calritia.arena.BlockPos;
import com.calritia.message.Messages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Left click sets corner 1, right click sets corner 2. The block is never actually broken —
 * the wand only reads the clicked position. Tagged with a PDC flag so it cannot be faked by
 * renaming an ordinary blaze rod.
 */
public final class SelectionWand implements Listener {

    /**
     * Mutable and changed only by onInteract; readers should check complete() before using both
     * corners.
     */
    public static final class Selection {
        /** The world BOTH corners must belong to — switching worlds drops the old corners. */
        private String world;
        private BlockPos pos1, pos2;

        public String world() { return world; }
        public BlockPos pos1() { return pos1; }
        public BlockPos pos2() { return pos2; }
        public boolean complete() { return pos1 != null && pos2 != null; }
    }

    private final NamespacedKey key;
    private final Messages messages;
    /**
     * Per-player selections held in memory only; an entry is created on the first wand click and
     * removed on quit.
     */
    private final Map<UUID, Selection> selections = new HashMap<>();

    public SelectionWand(Plugin plugin, Messages messages) {
        this.key = new NamespacedKey(plugin, "wand");
        this.messages = messages;
    }

    public ItemStack createItem() {
        ItemStack item = new ItemStack(Material.BLAZE_ROD);
        item.editMeta(meta -> {
            // Item names and lore show in italics by default, so italic is switched off explicitly
            // on every line.
            meta.displayName(messages.get("wand.name").decoration(TextDecoration.ITALIC, false));
            meta.lore(messages.getList("wand.lore").stream()
                    .map(c -> c.decoration(TextDecoration.ITALIC, false)).toList());
            meta.getPersistentDataContainer().set(key, PersistentDataType.BOOLEAN, true);
        });
        return item;
    }

    /**
     * The hasItemMeta check lets an ordinary rod with no meta return false without building a meta
     * object.
     */
    public boolean isWand(ItemStack item) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.BOOLEAN);
    }

    /**
     * Returns null until the player has clicked with the wand, and again after they quit.
     */
    public Selection selection(Player player) {
        return selections.get(player.getUniqueId());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // The interact event fires once per hand, so off-hand events are ignored and a click is
        // not recorded twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        // Holders without the permission fall through, and the event stays untouched.
        if (!isWand(event.getItem()) || !player.hasPermission("calritia.admin")) {
            return;
        }
        Block block = event.getClickedBlock();
        // Clicks in the air have no block and set no corner.
        if (block == null) {
            return;
        }

        boolean first;
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            first = true;
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            first = false;
        } else {
            return;
        }
        // The click is cancelled only after it is known to set a corner, so the block is neither
        // used nor hit.
        event.setCancelled(true);

        Selection sel = selections.computeIfAbsent(player.getUniqueId(), id -> new Selection());
        String worldName = block.getWorld().getName();
        // On the first click sel.world is null, so this also initialises it. For example, with
        // both corners in world_a, a click in world_b clears them and only the new corner stays
        // set.
        if (!worldName.equals(sel.world)) {
            // never remember corners from another world — they would span two coordinate systems
            sel.world = worldName;
            sel.pos1 = null;
            sel.pos2 = null;
        }
        BlockPos pos = BlockPos.of(block);
        if (first) {
            sel.pos1 = pos;
        } else {
            sel.pos2 = pos;
        }
        // The position is passed as the "pos" placeholder of the chosen message key.
        messages.send(player, first ? "wand.pos1" : "wand.pos2", Messages.ph("pos", pos));
    }

    // the wand must never actually break anything
    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        // Only the main hand is checked, and the same permission as onInteract applies, so a
        // player without it breaks blocks normally.
        if (isWand(event.getPlayer().getInventory().getItemInMainHand())
                && event.getPlayer().hasPermission("calritia.admin")) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        selections.remove(event.getPlayer().getUniqueId());
    }
}
