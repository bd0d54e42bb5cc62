/*
 * Routes player input to the kit menu and combat events to kit abilities. Right-clicking the
 * selector item opens a KitMenu, whose clicks are cancelled and turned into a kit choice through
 * KitService. Outside a match, inventory clicks, drags and hand swaps are also blocked. Each
 * ability handler looks up the player's game and kit on every event through abilitiesOf, so
 * abilities act only while the game reports the player as playing, and no per-player state is kept
 * here.
 */
package com.calritia.kit;

import com.calritia.game.Combat;
import com.calritia.game.Game;
import com.calritia.game.GameManager;
import com.calritia.message.Messages;

import io.papermc.paper.event.entity.EntityKnockbackEvent;

import java.util.List;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Kit menu interaction plus the kit ability hooks, which fire only for
 *  players who are playing in a game. */
public final class KitListener implements Listener {

    private final GameManager games;
    private final KitService kits;
    private final Messages messages;

    public KitListener(GameManager games, KitService kits, Messages messages) {
        this.games = games;
        this.kits = kits;
        this.messages = messages;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent can fire once for each hand, so keeping only the main hand stops the
        // menu from being handled twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (!kits.isSelector(event.getItem())) {
            return;
        }
        // Cancelled so the selector item's normal right-click use does not happen as well.
        event.setCancelled(true);
        openMenu(event.getPlayer());
    }

    /** Opens the kit menu if the player may choose a kit right now. */
    public void openMenu(Player player) {
        // The same check is repeated on every menu click, because the player's state can change
        // while the menu is open.
        if (!games.canChooseKit(player)) {
            messages.send(player, "kit.cant-now");
            return;
        }
        player.openInventory(new KitMenu(player, kits, messages).getInventory());
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // KitMenu creates its inventory with itself as holder, so the holder identifies the menu.
        if (event.getView().getTopInventory().getHolder(false) instanceof KitMenu menu) {
            // Cancelled before the slot check, so clicks in the player's own inventory while the
            // menu is open, shift-clicks included, are also blocked.
            event.setCancelled(true);
            if (event.getClickedInventory() != event.getView().getTopInventory()) {
                return;
            }
            // Empty slots give null and are ignored.
            String id = menu.kitAt(event.getSlot());
            if (id == null) {
                return;
            }
            if (!games.canChooseKit(player)) {
                player.closeInventory();
                messages.send(player, "kit.cant-now");
                return;
            }
            // When choose returns false the menu stays open, so the player can pick another kit.
            if (kits.choose(player, id)) {
                player.closeInventory();
            }
            return;
        }
        // Outside a match, inventory clicks are locked.
        if (notInMatch(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled over the kit menu regardless of game state, and anywhere while the
        // player is outside a match.
        if (event.getView().getTopInventory().getHolder(false) instanceof KitMenu
                || event.getWhoClicked() instanceof Player p && notInMatch(p)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        if (notInMatch(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    private boolean notInMatch(Player player) {
        return games.isOutsideMatch(player);
    }

    // ---------------------------------------------------------------------
    // Ability hooks.
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamaged(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        for (Ability ability : abilitiesOf(victim)) {
            ability.onDamaged(victim, event);
        }
    }

    /**
     * MONITOR runs after every other handler has settled cancellation and damage, so on-hit
     * abilities react to the final result.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = Combat.attacker(event);
        // A player hitting themselves, directly or through Combat.attacker, triggers nothing.
        if (attacker == null || attacker.equals(victim)) {
            return;
        }
        Game game = games.gameOf(attacker).orElse(null);
        // The victim must be alive in the attacker's own game; a victim from another game does not
        // trigger the attacker's abilities.
        if (game == null || !game.isAlive(victim.getUniqueId())) {
            return;
        }
        for (Ability ability : abilitiesOf(attacker)) {
            ability.onHitPlayer(attacker, victim, event);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onKnockback(EntityKnockbackEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        for (Ability ability : abilitiesOf(player)) {
            ability.onKnockback(player, event);
        }
    }

    /** The abilities of the player's kit while they are playing in a game;
     *  empty otherwise. */
    private List<Ability> abilitiesOf(Player player) {
        Game game = games.gameOf(player).orElse(null);
        // Having a game is not enough; the player must also count as playing in it.
        if (game == null || !game.isPlaying(player.getUniqueId())) {
            return List.of();
        }
        Kit kit = game.kitOf(player.getUniqueId());
        if (kit == null) {
            return List.of();
        }
        // Null abilities are filtered out, and a new list is built for every event.
        return kit.abilities().stream().map(Kit.KitAbility::ability).filter(Objects::nonNull).toList();
    }
}
