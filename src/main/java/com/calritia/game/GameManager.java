/*
 * Keeps one Game per arena name and maps each player UUID to the game they are in; Game updates
 * that mapping through register and unregister. Joining checks, in order, that the player is in no
 * game, that the arena is ready and that no snapshot is pending. It then snapshots and clears the
 * player and adds them as a player or a spectator depending on the phase. Leaving, quitting and
 * logging in all lead through sendToLobby, which restores the snapshot and moves the player back.
 * Arenas changed during a match are recorded in a YAML "dirty" list written at every change. On
 * start resetDirtyArenas reads that list back and rebuilds each arena from its template.
 */
package com.calritia.game;

import com.calritia.arena.Arena;
import com.calritia.arena.ArenaManager;
import com.calritia.config.Settings;
import com.calritia.kit.KitService;
import com.calritia.lobby.MainLobby;
import com.calritia.lobby.ReturnDestination;
import com.calritia.loot.ChestFiller;
import com.calritia.message.Messages;
import com.calritia.player.PlayerReset;
import com.calritia.player.SnapshotStore;
import com.calritia.storage.DataWriter;
import com.calritia.world.TemplateService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class GameManager {

    private final Plugin plugin;
    private final Messages messages;
    private final ArenaManager arenas;
    private final TemplateService templates;
    private final SnapshotStore snapshots;
    private final MainLobby lobby;
    private final ReturnDestination returnTo;
    private final Supplier<Settings> settings;
    private final DataWriter writer;
    private final ChestFiller chests;
    private final KitService kits;
    private final LeaveItem leaveItem;
    private final File dirtyFile;

    /**
     * Keyed by arena name; games are created lazily and stay here until forgetArena.
     */
    private final Map<String, Game> games = new HashMap<>();
    /**
     * Written only through register and unregister, which Game calls, and emptied by shutdown.
     */
    private final Map<UUID, Game> byPlayer = new HashMap<>();
    /**
     * A set, so repeated marks collapse; insertion order keeps the saved list in the order arenas
     * became dirty.
     */
    private final Set<String> dirty = new LinkedHashSet<>();

    public GameManager(final Plugin plugin,
                       final Messages messages,
                       final ArenaManager arenas,
                       final TemplateService templates,
                       final SnapshotStore snapshots,
                       final MainLobby lobby,
                       final ReturnDestination returnTo,
                       final Supplier<Settings> settings,
                       final DataWriter writer,
                       final ChestFiller chests,
                       final KitService kits,
                       final LeaveItem leaveItem) {
        this.leaveItem = leaveItem;
        this.plugin = plugin;
        this.messages = messages;
        this.arenas = arenas;
        this.templates = templates;
        this.snapshots = snapshots;
        this.lobby = lobby;
        this.returnTo = returnTo;
        this.settings = settings;
        this.writer = writer;
        this.chests = chests;
        this.kits = kits;
        this.dirtyFile = new File(plugin.getDataFolder(), "dirty.yml");
    }

    /**
     * Returns the same instance on every call for a name; note that scanning arenas, as joinAny
     * does, creates games as a side effect.
     */
    public Game gameFor(final Arena arena) {
        return games.computeIfAbsent(arena.name(),
                n -> new Game(plugin, this, arena, messages, settings, chests, kits));
    }

    public Optional<Game> gameOf(final Player player) {
        return Optional.ofNullable(byPlayer.get(player.getUniqueId()));
    }

    public Collection<Game> games() {
        return Collections.unmodifiableCollection(games.values());
    }

    /**
     * A game counts as in use once it has left WAITING or has any participant, even an idle
     * waiting one with a single player.
     */
    public boolean anyInUse() {
        return games.values().stream()
                .anyMatch(g -> g.phase() != GamePhase.WAITING || g.participantCount() > 0);
    }

    public Optional<Game> existingGame(final Arena arena) {
        return Optional.ofNullable(games.get(arena.name()));
    }

    public boolean isReady(final Arena arena) {
        // Settings are read through the supplier on each call, so a changed minimum player count
        // applies at once.
        return arena.problems(settings.get().minPlayers(), templates.hasTemplate(arena)).isEmpty();
    }

    /* Whether the arena's game has left the waiting phase or anyone is in it. */
    public boolean isBusy(final Arena arena) {
        final Game game = games.get(arena.name());
        // Unlike gameFor, this never creates a game; an arena with no game is never busy.
        return game != null && (game.phase() != GamePhase.WAITING || game.participantCount() > 0);
    }

    public Location mainLobby() {
        return lobby.get();
    }

    /**
     * Players outside any game may always choose a kit; players in a game only while alive and
     * before the match has begun.
     */
    public boolean canChooseKit(final Player player) {
        final Game game = byPlayer.get(player.getUniqueId());
        if (game == null) {
            return true;
        }
        return game.isAlive(player.getUniqueId())
                && (game.phase() == GamePhase.WAITING || game.phase() == GamePhase.PREGAME || game.phase() == GamePhase.STARTING);
    }

    void giveLeaveItem(final Player player) {
        leaveItem.give(player);
    }

    void register(final UUID id, final Game game) {
        byPlayer.put(id, game);
    }

    void unregister(final UUID id) {
        byPlayer.remove(id);
    }

    /**
     * The checks run before any state changes, so a refused player keeps their inventory and
     * position.
     */
    public void join(final Player player, final Arena arena) {
        if (byPlayer.containsKey(player.getUniqueId())) {
            messages.send(player, "game.already-in-game");
            return;
        }
        if (!isReady(arena)) {
            messages.send(player, "game.not-ready", Messages.ph("arena", arena.name()));
            return;
        }
        if (snapshots.has(player.getUniqueId())) {
            /* A snapshot restore is pending for this player, entering another arena could overwrite it. */
            messages.send(player, "game.snapshot-pending");
            return;
        }
        final Game game = gameFor(arena);
        // Players joining WAITING or PREGAME need a free slot, while STARTING and MATCH take
        // spectators with no room check; ENDING and RESETTING refuse everyone.
        switch (game.phase()) {
            case WAITING, PREGAME -> {
                if (!game.hasRoom()) {
                    messages.send(player, "game.full", Messages.ph("arena", arena.name()));
                    return;
                }
                // The player is prepared before joining, so the snapshot is taken before the game
                // changes their inventory or location.
                prepare(player);
                game.addPlayer(player);
            }
            case STARTING, MATCH -> {
                prepare(player);
                game.addSpectator(player);
            }
            case ENDING, RESETTING -> messages.send(player, "game.resetting", Messages.ph("arena", arena.name()));
        }
    }

    /**
     * Picks the joinable arena with the most alive players, so lobbies fill one at a time; with 3
     * and 5 alive the arena with 5 wins.
     */
    public void joinAny(final Player player) {
        final Optional<Arena> best = arenas.all().stream()
                .filter(this::isReady)
                .filter(a -> {
                    final Game g = gameFor(a);
                    return (g.phase() == GamePhase.WAITING || g.phase() == GamePhase.PREGAME) && g.hasRoom();
                })
                .max(Comparator.comparingInt(a -> gameFor(a).aliveCount()));
        if (best.isEmpty()) {
            messages.send(player, "game.no-games");
            return;
        }
        // join runs all of its checks again on the chosen arena.
        join(player, best.get());
    }

    /**
     * The snapshot is saved before clearing; reversed, the snapshot would capture an empty player.
     */
    private void prepare(final Player player) {
        snapshots.save(player);
        PlayerReset.clear(player);
    }

    public void leave(final Player player) {
        final Game game = byPlayer.get(player.getUniqueId());
        if (game == null) {
            messages.send(player, "game.not-in-game");
            return;
        }
        // Removing the player from the game comes before the teleport, so the game no longer
        // counts them when they arrive in the lobby.
        game.remove(player);
        // On a failed restore sendToLobby sends its own failure message, and "you-left" is
        // skipped.
        if (sendToLobby(player, false)) {
            messages.send(player, "game.you-left");
        }
    }

    /* Removes the player from their game; the snapshot stays and is restored on the next login. */
    public void handleQuit(final Player player) {
        final Game game = byPlayer.get(player.getUniqueId());
        if (game != null) {
            game.remove(player);
        }
    }

    /*
     * A player who logs in with a pending snapshot and is not in a game gets it restored and is
     * sent to the lobby on the next tick.
     */
    public void handleLogin(final Player player) {
        if (!snapshots.has(player.getUniqueId())) {
            return;
        }
        // Deferred by one tick; the lambda checks again that the player is still online and has
        // not joined a game meanwhile.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && !byPlayer.containsKey(player.getUniqueId()) && sendToLobby(player, false)) {
                messages.send(player, "game.restored");
            }
        });
    }

    /* Restores the snapshot and sends the player to the lobby, false if a snapshot existed but could not be restored. */
    boolean sendToLobby(final Player player, final boolean shuttingDown) {
        // Read before restoring, so a player without any snapshot counts as success whatever
        // restore returns.
        final boolean hadSnapshot = snapshots.has(player.getUniqueId());
        final boolean restored = snapshots.restore(player);
        kits.afterGame(player.getUniqueId());
        // The player is sent back even when the restore failed.
        returnTo.send(player, shuttingDown);
        if (hadSnapshot && !restored) {
            messages.send(player, "game.restore-failed");
            return false;
        }
        return true;
    }

    /**
     * False for players in no game; true for spectators and anyone in the game but not playing.
     */
    public boolean isOutsideMatch(final Player player) {
        final Game game = byPlayer.get(player.getUniqueId());
        return game != null && !game.isPlaying(player.getUniqueId());
    }

    public boolean forceStart(final Arena arena) {
        // Gives false when the arena has no game yet, without creating one.
        return existingGame(arena).map(Game::forceStart).orElse(false);
    }

    public boolean stop(final Arena arena) {
        final Game game = games.get(arena.name());
        // There is nothing to stop when no game exists, when the game is an empty WAITING game or
        // when it is already RESETTING.
        if (game == null || (game.phase() == GamePhase.WAITING && game.participantCount() == 0) || game.phase() == GamePhase.RESETTING) {
            return false;
        }
        game.stop();
        return true;
    }

    public void saveTemplate(final Arena arena, final CommandSender sender) {
        if (isBusy(arena)) {
            messages.send(sender, "game.arena-busy", Messages.ph("arena", arena.name()));
            return;
        }
        /* Creates the game if none exists yet, so its phase guards the arena while saving. */
        final Game game = gameFor(arena);
        // Set before the template save, so join sees the resetting phase and refuses players while
        // the save runs.
        game.markResetting();
        messages.send(sender, "template.saving", Messages.ph("arena", arena.name()));
        templates.saveTemplate(arena, ok -> {
            // Called whether or not the save worked, so the arena reopens in both cases.
            game.onResetDone();
            if (ok) {
                // The dirty mark is cleared only after a successful save, because the saved
                // template then matches the world.
                clearDirty(arena);
            }
            messages.send(sender, ok ? "template.saved" : "template.failed", Messages.ph("arena", arena.name()));
        });
    }

    public void forgetArena(final Arena arena) {
        // Drops the game, its dirty mark and its template.
        games.remove(arena.name());
        clearDirty(arena);
        templates.deleteTemplate(arena);
    }

    /**
     * Called by Game; the game stays in its current phase until doReset reports success.
     */
    void resetArena(final Game game) {
        /* The reset starts 20 ticks later. */
        Bukkit.getScheduler().runTaskLater(plugin, () -> doReset(game), 20L);
    }

    private void doReset(final Game game) {
        final Arena arena = game.arena();
        templates.reset(arena, ok -> {
            if (ok) {
                clearDirty(arena);
                // The dirty mark is cleared before the game reopens, so a crash afterwards does
                // not reset a clean arena again.
                game.onResetDone();
                plugin.getLogger().info("Arena " + arena.name() + " reset.");
            } else {
                /* Without a clean world, no further match may start in there. */
                plugin.getLogger().severe("Arena " + arena.name() + " could not be reset and is closed until restart.");
            }
        });
    }

    void markDirty(final Arena arena) {
        // The file is written only when the name was newly added, so repeated marks cost no write.
        if (dirty.add(arena.name())) {
            saveDirty();
        }
    }

    private void clearDirty(final Arena arena) {
        if (dirty.remove(arena.name())) {
            saveDirty();
        }
    }

    /**
     * The whole list is rewritten on every change and replaces the previous file contents.
     */
    private void saveDirty() {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("arenas", new ArrayList<>(dirty));
        writer.write(dirtyFile.toPath(), yaml.saveToString());
    }

    /* Resets all arenas that were still in use when the server stopped. */
    public void resetDirtyArenas() {
        // File contents are merged into any marks already held in memory.
        dirty.addAll(YamlConfiguration.loadConfiguration(dirtyFile).getStringList("arenas"));
        // Iterates over a copy because unknown names are removed from the set inside the loop.
        for (final String name : new ArrayList<>(dirty)) {
            final Optional<Arena> arena = arenas.get(name);
            if (arena.isEmpty()) {
                dirty.remove(name);
                continue;
            }
            plugin.getLogger().info("Arena " + name + " was in use when the server stopped, resetting it.");
            final Game game = gameFor(arena.get());
            // Marked before the 20-tick delay, so joins are refused until the reset finishes.
            game.markResetting();
            resetArena(game);
        }
        // Always saved, which also persists the list after unknown arenas were pruned.
        saveDirty();
    }

    /**
     * Each game shuts itself down first, then the player map is emptied; the games map is kept.
     */
    public void shutdown() {
        for (final Game game : games.values()) {
            game.shutdown();
        }
        byPlayer.clear();
    }

}
