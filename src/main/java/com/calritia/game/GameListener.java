/*
 * Enforces per-game rules on Bukkit events, asking GameManager on every event which game, if any,
 * a player belongs to. Damage passes through two stages. First, a combat filter stops fights
 * between games and stops spectators from dealing damage. Then a victim stage protects players who
 * are not alive or not yet in the match, and handles void falls apart from other damage. On death
 * the listener eliminates match players and forces a respawn on the next tick. The respawn
 * handlers then choose the location and give spectators spectator mode. The other handlers freeze
 * alive players while STARTING, restrict hunger, drops, block use and building, and remove players
 * who wander into a foreign world.
 */
package com.calritia.game;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

/**
 * Holds no per-player state of its own; every rule is decided from the Game found through
 * GameManager at the moment the event fires.
 */
public final class GameListener implements Listener {

    private final Plugin plugin;
    private final GameManager games;

    public GameListener(final Plugin plugin, final GameManager games) {
        this.plugin = plugin;
        this.games = games;
    }

    /**
     * Login handling only acts for players with a pending snapshot; everyone else passes through
     * untouched.
     */
    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        games.handleLogin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        games.handleQuit(event.getPlayer());
    }

    /**
     * With ignoreCancelled, damage already cancelled by another listener never reaches these
     * rules.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(final EntityDamageEvent event) {
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            // When no attacking player is resolved (null), the combat filter is skipped and only
            // the victim rules below apply.
            final Player attacker = Combat.attacker(byEntity);
            if (attacker != null) {
                final Game attackerGame = games.gameOf(attacker).orElse(null);
                final boolean victimIsPlayer = event.getEntity() instanceof Player;
                // Null both for non-player victims and for players in no game, so a mob victim
                // never blocks an attacker inside a game.
                final Game victimGame = event.getEntity() instanceof Player v ? games.gameOf(v).orElse(null) : null;

                // Example: an alive attacker in game A hits a player in game B, so victimIsPlayer
                // is true and the games differ, and the hit is blocked; the same attacker hitting
                // a mob is let through.
                boolean blocked;
                if (attackerGame == null) {
                    /* A player outside any game may not hurt anyone inside one. */
                    blocked = victimGame != null;
                } else if (!attackerGame.isAlive(attacker.getUniqueId())) {
                    /* Spectators cannot deal damage. */
                    blocked = true;
                } else {
                    /* Players take damage only from their own match. */
                    blocked = victimIsPlayer && victimGame != attackerGame;
                }
                if (blocked) {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        // Non-player victims get no further protection from here on.
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        final Optional<Game> gameOpt = games.gameOf(victim);
        if (gameOpt.isEmpty()) {
            return;
        }
        final Game game = gameOpt.get();
        // Computed once because all three branches below treat the void differently from other
        // causes.
        final boolean isVoid = event.getCause() == EntityDamageEvent.DamageCause.VOID;
        if (!game.isAlive(victim.getUniqueId())) {
            event.setCancelled(true);
            /* Players who are not alive take no damage; void falls return them to the spectator spawn. */
            if (isVoid) {
                victim.teleportAsync(game.spectatorLocation());
            }
            return;
        }
        if (game.phase() != GamePhase.MATCH) {
            /* Before the match nobody can be hurt; void falls return the player to a safe spot. */
            event.setCancelled(true);
            if (isVoid) {
                victim.teleportAsync(game.safeLocation());
            }
            return;
        }
        /* The void ignores invincibility, a player can always die there. */
        if (game.isInvincible() && !isVoid) {
            // Reached only in MATCH by alive players, so invincibility cancels every non-void hit
            // during that window.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDeath(final PlayerDeathEvent event) {
        final Player victim = event.getEntity();
        final Optional<Game> gameOpt = games.gameOf(victim);
        if (gameOpt.isEmpty()) {
            return;
        }
        final Game game = gameOpt.get();

        // Clearing the message hides deaths of game members from the chat; players in no game
        // returned above and keep theirs.
        event.deathMessage(null);
        // No experience orbs spawn in either branch, even for players who lose their levels.
        event.setDroppedExp(0);
        if (game.isPlaying(victim.getUniqueId())) {
            /* Players in the match drop their items and lose their levels. */
            event.setKeepInventory(false);
            event.setKeepLevel(false);
            // getKiller may be null, for instance after falls or void deaths, so eliminate
            // receives no killer then.
            game.eliminate(victim, victim.getKiller());
        } else {
            /* Spectators and players not yet in the match lose nothing. */
            event.setKeepInventory(true);
            event.setKeepLevel(true);
            // Keep-inventory alone still lets the drop list spawn items, so clearing it prevents
            // duplicated items on the ground.
            event.getDrops().clear();
        }

        // Respawning is deferred to the next tick so the death event finishes first; the check
        // skips players who quit or already respawned in between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (victim.isOnline() && victim.isDead()) {
                victim.spigot().respawn();
            }
        });
    }

    /**
     * HIGH runs after LOW and NORMAL listeners, so this location overrides theirs for players in a
     * game.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(final PlayerRespawnEvent event) {
        final Player player = event.getPlayer();
        // Alive players return to the game's safeLocation; everyone else in the game goes to its
        // spectator location.
        games.gameOf(player).ifPresent(game -> event.setRespawnLocation(
                game.isAlive(player.getUniqueId()) ? game.safeLocation() : game.spectatorLocation()));
    }

    /**
     * Runs once the respawn is complete, so the game mode is set on a player already standing at
     * the new location.
     */
    @EventHandler
    public void onPostRespawn(final PlayerPostRespawnEvent event) {
        final Player player = event.getPlayer();
        games.gameOf(player).ifPresent(game -> {
            if (game.isSpectator(player.getUniqueId())) {
                player.setGameMode(GameMode.SPECTATOR);
            }
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(final PlayerMoveEvent event) {
        // Pure head rotation does not count as a position change, so looking around is never held
        // back.
        if (!event.hasChangedPosition()) {
            return;
        }
        final Player player = event.getPlayer();
        games.gameOf(player).ifPresent(game -> {
            if (game.phase() == GamePhase.STARTING && game.isAlive(player.getUniqueId())) {
                // Cloned so the event's own origin is not mutated.
                final Location back = event.getFrom().clone();
                // The new yaw and pitch are kept, so a frozen player still turns their view while
                // their position snaps back.
                back.setYaw(event.getTo().getYaw());
                back.setPitch(event.getTo().getPitch());
                event.setTo(back);
            }
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onHunger(final FoodLevelChangeEvent event) {
        // Applies only to players in a game who are not playing its match; hunger for everyone
        // else follows normal rules.
        if (event.getEntity() instanceof Player player && notInMatch(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(final PlayerDropItemEvent event) {
        if (notInMatch(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(final PlayerInteractEvent event) {
        // Clicks into the air are ignored here, because only block clicks can open or use a block.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }
        if (notInMatch(event.getPlayer())) {
            /* Items stay usable, blocks do not (chests, doors, furnaces). */
            event.setUseInteractedBlock(Event.Result.DENY);
        }
    }

    /**
     * Whether the player is in a game but not playing in its match; such players may neither
     * get hungry, drop items nor touch blocks.
     */
    private boolean notInMatch(final Player player) {
        return games.isOutsideMatch(player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(final BlockPlaceEvent event) {
        final Player player = event.getPlayer();
        games.gameOf(player).ifPresent(game -> {
            // The checks run in order: not playing, then outside the region, then the game's own
            // place rule; players in no game build freely, as ifPresent does nothing.
            if (notInMatch(player) || !game.inRegion(event.getBlock()) || !game.canPlace(event.getBlock())) {
                event.setCancelled(true);
                return;
            }
            // Only placements that passed every check are recorded.
            game.recordPlace(event.getBlock());
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(final BlockBreakEvent event) {
        final Player player = event.getPlayer();
        games.gameOf(player).ifPresent(game -> {
            // Mirrors onPlace, using the game's break rule.
            if (notInMatch(player) || !game.inRegion(event.getBlock()) || !game.canBreak(event.getBlock())) {
                event.setCancelled(true);
                return;
            }
            // Only breaks that passed every check are recorded.
            game.recordBreak(event.getBlock());
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(final PlayerTeleportEvent event) {
        /* Spectator teleports may not leave the arena world. */
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.SPECTATE) {
            return;
        }
        games.gameOf(event.getPlayer()).ifPresent(game -> {
            // Worlds are compared by name only; a spectate target in the arena world is always
            // allowed.
            if (!event.getTo().getWorld().getName().equals(game.arena().worldName())) {
                event.setCancelled(true);
            }
        });
    }

    /*
     * Safety net: a player in a game who ends up in a world other than the arena world or its
     * lobby world leaves the game.
     */
    @EventHandler
    public void onWorldChange(final PlayerChangedWorldEvent event) {
        final Player player = event.getPlayer();
        games.gameOf(player).ifPresent(game -> {
            final String now = player.getWorld().getName();
            final boolean arenaWorld = now.equals(game.arena().worldName());
            // A game without a lobby accepts only the arena world.
            final boolean lobbyWorld = game.arena().lobby() != null && now.equals(game.arena().lobby().world());
            if (!arenaWorld && !lobbyWorld) {
                // leave also restores the snapshot and moves the player back to the lobby.
                games.leave(player);
            }
        });
    }

}
