/*
 * Runs one arena match as a phase machine driven by a single repeating scheduler task that calls
 * tick about once per second. Joins and leaves update the alive and spectator sets, and the join
 * that reaches the minimum player count starts the pregame countdown. tick then moves PREGAME to
 * STARTING (spawn teleports, floor start, first chest fill) and STARTING to MATCH (kits and wool),
 * and checkWin, called after every leave or elimination, ends the match. ENDING launches fireworks
 * until its countdown runs out, then finish sends everyone back and asks the manager for an arena
 * reset, after which onResetDone clears the per-match state. Messages, titles and sounds go to
 * every online member of both sets.
 */
package com.calritia.game;

import com.calritia.arena.Arena;
import com.calritia.arena.BlockPos;
import com.calritia.arena.StoredLocation;
import com.calritia.config.Settings;
import com.calritia.kit.Kit;
import com.calritia.kit.KitService;
import com.calritia.loot.ChestFiller;
import com.calritia.message.Messages;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * One game in one arena.
 *
 * The game runs through its phases (waiting, pregame, starting, match, ending),
 * then hands the arena to the manager for a reset and returns to waiting once
 * the reset is done.
 */
public final class Game {

    /** Title fade used for the final countdown seconds. */
    private static final Title.Times COUNTDOWN_TIMES =
            Title.Times.times(Duration.ZERO, Duration.ofMillis(1_100), Duration.ofMillis(200));
    /** Standard title fade for every other show. */
    private static final Title.Times NORMAL_TIMES =
            Title.Times.times(Duration.ofMillis(200), Duration.ofSeconds(3), Duration.ofMillis(500));

    private final Plugin plugin;
    private final GameManager manager;
    private final Arena arena;
    private final Messages messages;
    /**
     * Read through get() on each use, so the game works with whatever the supplier returns at that
     * moment instead of a copy taken at construction.
     */
    private final Supplier<Settings> settings;
    private final ChestFiller chests;
    private final KitService kits;

    /**
     * Only this class changes the phase; tick switches on it every second, and most queries and
     * block rules check it.
     */
    private GamePhase phase = GamePhase.WAITING;
    /** Players still in the game (not yet eliminated). */
    private final Set<UUID> alive = new LinkedHashSet<>();
    /** Players who were eliminated or joined to spectate. */
    private final Set<UUID> spectators = new LinkedHashSet<>();
    /** Blocks placed by players during the match; these may always be broken. */
    private final Set<BlockPos> placedBlocks = new HashSet<>();
    /** The wool colour each player was given at the start of the match. */
    private final Map<UUID, Material> woolColors = new HashMap<>();
    /** The kit each player plays this match. */
    private final Map<UUID, Kit> activeKits = new HashMap<>();
    /**
     * Kill counts per killer, incremented only for kills that eliminate credits; kills(UUID) reads
     * a missing entry as zero.
     */
    private final Map<UUID, Integer> kills = new HashMap<>();

    /**
     * Set by end and read by celebrate on each ENDING second to find the player to launch
     * fireworks around; both winner fields stay null on a draw until onResetDone clears them.
     */
    private UUID winnerId;
    private String winnerName;

    /**
     * The one repeating tick task, or null when no countdown or match is running; startTask checks
     * it so a second timer is never scheduled.
     */
    private BukkitTask task;
    /**
     * Created by startFloor when STARTING begins and left null if the world, region or start
     * height is missing, in which case the floor checks in the block rules are skipped.
     */
    private RisingFloor floor;
    /** The player last killed by the rising floor, matched against their death event. */
    private UUID sandstoneVictim;

    /**
     * One countdown shared by PREGAME, STARTING and ENDING; each phase loads it from settings when
     * it begins.
     */
    private int secondsLeft;
    /**
     * Seconds since MATCH began, counted up by tick and used for the invincibility window and the
     * chest refill schedule.
     */
    private int matchSeconds;
    /**
     * Alive count at the moment STARTING began; checkWin reads it to tell a solo game from a
     * contest.
     */
    private int startedWith;
    /** True once the start was forced, so the countdown runs on even below the minimum player count. */
    private boolean forced;

    Game(Plugin plugin, GameManager manager, Arena arena, Messages messages,
         Supplier<Settings> settings, ChestFiller chests, KitService kits) {
        this.plugin = plugin;
        this.manager = manager;
        this.arena = arena;
        this.messages = messages;
        this.settings = settings;
        this.chests = chests;
        this.kits = kits;
    }

    // ---- queries ------------------------------------------------------------

    public Arena arena() {
        return arena;
    }

    public GamePhase phase() {
        return phase;
    }

    public boolean isAlive(UUID id) {
        return alive.contains(id);
    }

    public boolean isSpectator(UUID id) {
        return spectators.contains(id);
    }

    /** True while this player is alive in an active match. */
    public boolean isPlaying(UUID id) {
        return phase == GamePhase.MATCH && alive.contains(id);
    }

    public int participantCount() {
        return alive.size() + spectators.size();
    }

    public int aliveCount() {
        return alive.size();
    }

    public Kit kitOf(UUID id) {
        return activeKits.get(id);
    }

    public int kills(UUID id) {
        return kills.getOrDefault(id, 0);
    }

    public int secondsLeft() {
        return secondsLeft;
    }

    public int matchSeconds() {
        return matchSeconds;
    }

    /** The winner's name, or null if there was no winner (draw or mid-game). */
    public String winnerName() {
        return winnerName;
    }

    /** Everyone in the game, alive and spectating. */
    public List<UUID> participants() {
        return all();
    }

    /** The rising floor's scoreboard line, or empty if none is running. */
    public Component sandstoneStatus() {
        return floor == null ? Component.empty() : floor.scoreboardStatus(messages);
    }

    public Material woolColor(UUID id) {
        return woolColors.getOrDefault(id, Material.WHITE_WOOL);
    }

    /** The cap actually used for this arena (config limit capped by spawn points). */
    public int maxPlayers() {
        return Math.min(settings.get().maxPlayers(), arena.spawns().size());
    }

    public boolean hasRoom() {
        // Only alive players are compared with the cap, so spectators never take up a slot.
        return alive.size() < maxPlayers();
    }

    public boolean isInvincible() {
        // Example: with invincibilitySeconds 10, matchSeconds 0 through 9 count as invincible, and
        // protection ends on the tick where matchSeconds reaches 10.
        return phase == GamePhase.MATCH && matchSeconds < settings.get().invincibilitySeconds();
    }

    /** The arena lobby before the match starts, otherwise the spectator location. */
    public Location safeLocation() {
        // Falls through to the spectator location when the arena has no lobby or the stored lobby
        // cannot be turned into a location.
        if (phase == GamePhase.WAITING || phase == GamePhase.PREGAME) {
            Location lobby = arena.lobby() == null ? null : arena.lobby().toLocation();
            if (lobby != null) {
                return lobby;
            }
        }
        return spectatorLocation();
    }

    public Location spectatorLocation() {
        // Fallback chain: the arena's spectator point, then the arena world's spawn if that world
        // is loaded, then the manager's main lobby.
        Location loc = arena.spectator() == null ? null : arena.spectator().toLocation();
        if (loc != null) {
            return loc;
        }
        World world = Bukkit.getWorld(arena.worldName());
        return world != null ? world.getSpawnLocation() : manager.mainLobby();
    }

    // ---- block rules ---------------------------------------------------------

    public boolean inRegion(Block block) {
        // Every block counts as outside when the arena has no region.
        return arena.region() != null && arena.region().contains(BlockPos.of(block));
    }

    /** Players cannot break the map's own blocks unless the config allows destruction. */
    public boolean canBreak(Block block) {
        if (floor != null && floor.isFloorBlock(block)) {
            return false; // the rising floor cannot be broken
        }
        // Any other block may be broken if map destruction is enabled or recordPlace stored it
        // this match; placedBlocks is cleared when STARTING begins and again on reset.
        return settings.get().breakMapBlocks() || placedBlocks.contains(BlockPos.of(block));
    }

    /** Players cannot place blocks below the rising floor's surface. */
    public boolean canPlace(Block block) {
        // With no floor running, placement is unrestricted.
        return floor == null || !floor.isBelowSurface(block);
    }

    public void recordPlace(Block block) {
        // Together with recordBreak this keeps placedBlocks matching the player blocks still
        // standing, which is what canBreak checks.
        placedBlocks.add(BlockPos.of(block));
    }

    public void recordBreak(Block block) {
        placedBlocks.remove(BlockPos.of(block));
    }

    // ---- membership ----------------------------------------------------------

    /** Adds a player as a participant and starts the pregame once enough have joined. */
    void addPlayer(Player player) {
        // The player is added to alive before the broadcast, so they receive their own join
        // message and are part of the count shown.
        alive.add(player.getUniqueId());
        manager.register(player.getUniqueId(), this);
        player.setGameMode(GameMode.ADVENTURE);
        kits.giveSelector(player);
        manager.giveLeaveItem(player);
        player.teleportAsync(safeLocation());

        broadcast("game.joined",
                Messages.ph("player", player.getName()),
                Messages.ph("count", alive.size()),
                Messages.ph("max", maxPlayers()));

        // Example: with minPlayers 2, the second joiner starts the pregame, while a lone first
        // joiner is told 1 more is needed.
        if (phase == GamePhase.WAITING && alive.size() >= settings.get().minPlayers()) {
            startPregame(settings.get().pregameSeconds());
        } else if (phase == GamePhase.WAITING) {
            messages.send(player, "game.waiting-for-players",
                    Messages.ph("needed", settings.get().minPlayers() - alive.size()));
        }
    }

    void addSpectator(Player player) {
        // Spectators do not count against maxPlayers and never start or cancel a countdown.
        spectators.add(player.getUniqueId());
        manager.register(player.getUniqueId(), this);
        player.setGameMode(GameMode.SPECTATOR);
        player.teleportAsync(spectatorLocation());
        messages.send(player, "game.join-spectating");
    }

    /** Removes a player from the game; during a match their inventory is dropped. */
    void remove(Player player) {
        UUID id = player.getUniqueId();
        // Whether the player was alive decides everything that follows; a leaving spectator is
        // unregistered with no broadcast.
        boolean wasAlive = alive.remove(id);
        spectators.remove(id);
        manager.unregister(id);

        if (!wasAlive) {
            return;
        }
        // Leaving during STARTING or MATCH counts as an elimination and may end the game through
        // checkWin; items are dropped only in MATCH, the phase in which kits and wool are handed
        // out.
        if (phase == GamePhase.STARTING || phase == GamePhase.MATCH) {
            if (phase == GamePhase.MATCH) {
                // Their gear stays in the arena.
                dropInventory(player);
            }
            broadcast("game.left-eliminated",
                    Messages.ph("player", player.getName()),
                    Messages.ph("alive", alive.size()));
            checkWin();
        } else if (phase == GamePhase.WAITING || phase == GamePhase.PREGAME) {
            // In ENDING or RESETTING a leave is silent.
            broadcast("game.left",
                    Messages.ph("player", player.getName()),
                    Messages.ph("count", alive.size()),
                    Messages.ph("max", maxPlayers()));
        }
    }

    /** Eliminates a player after death and turns them into a spectator. */
    void eliminate(Player victim, Player killer) {
        // Returns early for anyone not alive, so a repeated death report cannot count twice or
        // move a spectator again.
        if (!alive.remove(victim.getUniqueId())) {
            return;
        }
        spectators.add(victim.getUniqueId());

        // The marker is cleared on every elimination, whether or not it matched, so a stale mark
        // cannot relabel a later death.
        boolean bySandstone = victim.getUniqueId().equals(sandstoneVictim);
        sandstoneVictim = null;
        // A kill is credited only to another player still alive in this game; the victim has
        // already been removed from alive at this point.
        boolean byPlayer = killer != null && !killer.equals(victim) && isAlive(killer.getUniqueId());
        if (byPlayer) {
            kills.merge(killer.getUniqueId(), 1, Integer::sum);
            sound(killer, "kill");
        }
        sound("death");

        // The kill message uses a looser test than the credit above: any other player passed as
        // killer is named, even one not alive in this game.
        if (killer != null && !killer.equals(victim)) {
            broadcast("game.killed",
                    Messages.ph("player", victim.getName()),
                    Messages.ph("killer", killer.getName()),
                    Messages.ph("alive", alive.size()));
        } else if (bySandstone) {
            broadcast("game.died-sandstone",
                    Messages.ph("player", victim.getName()),
                    Messages.ph("alive", alive.size()));
        } else {
            broadcast("game.died",
                    Messages.ph("player", victim.getName()),
                    Messages.ph("alive", alive.size()));
        }
        // The victim is already a spectator here, so the broadcasts above reached them too.
        title(victim, "title.died", NORMAL_TIMES);
        checkWin();
    }

    /** The rising floor buried the player: mark it so their death reads correctly. */
    void killBySandstone(Player player) {
        // Must be set before setHealth, because eliminate compares the victim with this field to
        // choose the sandstone death message.
        sandstoneVictim = player.getUniqueId();
        player.setHealth(0.0);
    }

    private void dropInventory(Player player) {
        Location loc = player.getLocation();
        // Each non-empty slot is dropped at the player's position before the inventory is cleared,
        // so the items exist only on the ground.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && !item.isEmpty()) {
                loc.getWorld().dropItemNaturally(loc, item);
            }
        }
        player.getInventory().clear();
    }

    /** Starts a short countdown during WAITING or shortens a long PREGAME. */
    boolean forceStart() {
        // Returns false when nobody is alive or the game is past PREGAME; setting forced also
        // keeps tick from cancelling the countdown below minPlayers. Example: with
        // fullCountdownSeconds 10, a PREGAME at 45 seconds drops to 10, while one at 5 stays at 5.
        if (alive.isEmpty()) {
            return false;
        }
        int quick = settings.get().fullCountdownSeconds();
        if (phase == GamePhase.WAITING) {
            forced = true;
            startPregame(quick);
            return true;
        }
        if (phase == GamePhase.PREGAME) {
            forced = true;
            secondsLeft = Math.min(secondsLeft, quick);
            return true;
        }
        return false;
    }

    /** Forcibly ends a running or waiting game. */
    void stop() {
        // Before STARTING, where the arena is marked dirty, the game goes straight back to WAITING
        // with no reset; from STARTING on, finish runs the full reset path.
        switch (phase) {
            case WAITING, PREGAME -> {
                stopTask();
                forced = false;
                phase = GamePhase.WAITING;
                broadcast("game.stopped");
                sendEveryoneBack(false);
            }
            case STARTING, MATCH, ENDING -> {
                broadcast("game.stopped");
                finish();
            }
            default -> { /* nothing running */ }
        }
    }

    /** Stops all tasks and sends every participant back to the lobby. */
    void shutdown() {
        // Unlike finish, this neither changes the phase nor asks for a reset, and it passes true
        // to sendToLobby.
        stopTask();
        stopFloor();
        sendEveryoneBack(true);
    }

    // ---- phase machinery -----------------------------------------------------

    private void startPregame(int seconds) {
        // startTask keeps an existing timer, so calling this while a task runs only resets the
        // phase and the countdown.
        phase = GamePhase.PREGAME;
        secondsLeft = seconds;
        startTask();
    }

    private void tick() {
        Settings s = settings.get();
        switch (phase) {
            case PREGAME -> {
                // An unforced countdown is cancelled as soon as the alive count drops below
                // minPlayers; a forced one only when nobody is left.
                if (alive.isEmpty() || (!forced && alive.size() < s.minPlayers())) {
                    stopTask();
                    forced = false;
                    phase = GamePhase.WAITING;
                    broadcast("game.countdown-cancelled",
                            Messages.ph("needed", s.minPlayers() - alive.size()));
                    return;
                }
                // Example: a full arena at 40 seconds with fullCountdownSeconds 10 drops to 10
                // once; the message does not repeat because secondsLeft is no longer above 10 on
                // later ticks.
                if (alive.size() >= maxPlayers() && secondsLeft > s.fullCountdownSeconds()) {
                    secondsLeft = s.fullCountdownSeconds();
                    broadcast("game.countdown-shortened", Messages.ph("seconds", secondsLeft));
                }
                // The zero check comes before the announcement and the decrement, so a pregame of
                // N seconds moves on during the (N+1)th tick after it begins.
                if (secondsLeft <= 0) {
                    beginStarting();
                    return;
                }
                if (s.announceAt().contains(secondsLeft)) {
                    broadcast("game.countdown", Messages.ph("seconds", secondsLeft));
                    sound("countdown");
                }
                secondsLeft--;
            }
            case STARTING -> {
                if (secondsLeft <= 0) {
                    // MATCH keeps the same timer running; nothing is rescheduled.
                    beginMatch();
                    return;
                }
                for (Player p : online(alive)) {
                    title(p, "title.starting", COUNTDOWN_TIMES, Messages.ph("seconds", secondsLeft));
                }
                sound("countdown");
                secondsLeft--;
            }
            case MATCH -> {
                // Incremented before the checks, so the first MATCH tick sees 1.
                matchSeconds++;
                if (s.invincibilitySeconds() > 0 && matchSeconds == s.invincibilitySeconds()) {
                    broadcast("game.invincibility-ended");
                    sound("invincibility-end");
                }
                int refill = s.chestRefillSeconds();
                // Example: with chestRefillSeconds 120, refills happen at match seconds 120, 240
                // and so on; zero or a negative value disables them.
                if (refill > 0 && matchSeconds % refill == 0) {
                    fillChests(false);
                    broadcast("chests.refilled");
                    sound("chest-refill");
                }
                if (floor != null) {
                    floor.secondTick();
                    // Show the rising floor's status on everyone's action bar.
                    if (phase == GamePhase.MATCH && s.sandstone().actionBar()) {
                        Component bar = floor.status(messages);
                        for (Player p : online(all())) {
                            p.sendActionBar(bar);
                        }
                    }
                }
            }
            case ENDING -> {
                // Fireworks run before the decrement, so ENDING lasts endingSeconds ticks, and a
                // value of 1 or less finishes on the first tick.
                celebrate();
                secondsLeft--;
                if (secondsLeft <= 0) {
                    finish();
                }
            }
            // WAITING and RESETTING have no timed work, so a tick in either stops the timer.
            default -> stopTask();
        }
    }

    private void beginStarting() {
        phase = GamePhase.STARTING;
        secondsLeft = settings.get().startingSeconds();
        // Taken before anyone can be eliminated, so checkWin judges the game by how many actually
        // started.
        startedWith = alive.size();
        // Clearing old records and marking the arena dirty before any play happens means every
        // later stop goes through a reset.
        placedBlocks.clear();
        manager.markDirty(arena);

        // The shuffle works on a copy, leaving the arena's own spawn list in order.
        List<StoredLocation> spawns = new ArrayList<>(arena.spawns());
        Collections.shuffle(spawns);
        // i counts only online players, so an offline alive entry takes no spawn; with three
        // spawns the fourth player wraps to index 3 % 3 = 0.
        int i = 0;
        for (Player p : online(alive)) {
            // Wrap around in case there are more players than spawns.
            Location spawn = spawns.get(i++ % spawns.size()).toLocation();
            // A spawn that cannot be resolved to a location leaves the player where they are, but
            // their game mode still changes.
            if (spawn != null) {
                p.teleportAsync(spawn);
            }
            p.setGameMode(GameMode.SURVIVAL);
        }

        // The floor starts during STARTING, before MATCH begins.
        startFloor();
        fillChests(true);
        broadcast("game.starting");
    }

    private void fillChests(boolean firstFill) {
        World world = Bukkit.getWorld(arena.worldName());
        if (world == null) {
            return;
        }
        // The supplier answers true only while the phase is STARTING or MATCH, so the filler can
        // check it at any later time.
        chests.fill(arena, world,
                () -> phase == GamePhase.STARTING || phase == GamePhase.MATCH, firstFill);
    }

    private void giveKits() {
        for (Player p : online(alive)) {
            // The inventory is closed and cleared first, so the kit selector given on joining does
            // not carry into the match.
            p.closeInventory();
            p.getInventory().clear();
            KitService.Resolved resolved = kits.resolve(p);
            // A player whose kit does not resolve keeps an empty inventory and gets no activeKits
            // entry, so kitOf returns null for them.
            if (resolved == null) {
                continue;
            }
            activeKits.put(p.getUniqueId(), resolved.kit());
            kits.give(p, resolved.kit());
            messages.send(p, resolved.random() ? "kit.playing-random" : "kit.playing",
                    Placeholder.component("kit", resolved.kit().displayName()));
        }
    }

    private void giveStartingWool() {
        Settings.Wool wool = settings.get().wool();
        if (wool.amount() <= 0) {
            return;
        }
        List<Material> palette = new ArrayList<>(wool.colors());
        Collections.shuffle(palette);
        int next = 0;
        for (Player p : online(alive)) {
            // FIXED always takes the first configured colour, RANDOM picks per player and can
            // repeat, and PER_PLAYER deals the shuffled colours in turn, repeating only once all
            // are used.
            Material color = switch (wool.colorMode()) {
                case FIXED -> wool.colors().getFirst();
                case RANDOM -> palette.get(ThreadLocalRandom.current().nextInt(palette.size()));
                case PER_PLAYER -> palette.get(next++ % palette.size());
            };
            woolColors.put(p.getUniqueId(), color);
            // The amount is split into stacks of at most 64; for example 150 becomes 64, 64 and
            // 22.
            for (int left = wool.amount(); left > 0; left -= 64) {
                p.getInventory().addItem(new ItemStack(color, Math.min(64, left)));
            }
        }
    }

    private void startFloor() {
        World world = Bukkit.getWorld(arena.worldName());
        // Any missing piece skips the floor for this game only and leaves floor null.
        if (world == null || arena.region() == null || arena.sandstoneStartY() == null) {
            plugin.getLogger().warning("Arena " + arena.name() + ": no sandstone this game (world or setup missing).");
            return;
        }
        Settings s = settings.get();
        // The floor holds this game and the invincibility length, which it uses together with its
        // settings.
        floor = new RisingFloor(plugin, this, s.sandstone(), world, arena.region(),
                arena.sandstoneStartY(), arena.sandstoneMaxY(), s.invincibilitySeconds());
        floor.begin();
    }

    private void stopFloor() {
        if (floor != null) {
            floor.stop();
        }
    }

    private void beginMatch() {
        phase = GamePhase.MATCH;
        matchSeconds = 0;
        int inv = settings.get().invincibilitySeconds();

        // Kits come before wool because giveKits clears each inventory first, which would remove
        // wool given earlier.
        giveKits();
        giveStartingWool();

        for (Player p : online(alive)) {
            title(p, "title.go", NORMAL_TIMES, Messages.ph("seconds", inv));
        }
        if (inv > 0) {
            broadcast("game.invincible", Messages.ph("seconds", inv));
        }
        sound("go");
        // Checked right away in case the alive count already meets the end condition when MATCH
        // begins.
        checkWin();
    }

    private void checkWin() {
        // Only STARTING and MATCH can end, so leaves or eliminations during ENDING cannot trigger
        // a second end.
        if (phase != GamePhase.STARTING && phase != GamePhase.MATCH) {
            return;
        }
        // Example: a game started with 4 ends when 1 remains and that player wins; a game started
        // with 1 ends only when that player is gone, as a draw.
        boolean over = startedWith >= 2 ? alive.size() <= 1 : alive.isEmpty();
        if (!over) {
            return;
        }
        // With one left, the iterator's only element is the winner; with none, null marks a draw.
        end(alive.isEmpty() ? null : alive.iterator().next());
    }

    private void end(UUID winnerId) {
        phase = GamePhase.ENDING;
        stopFloor();
        secondsLeft = settings.get().endingSeconds();
        this.winnerId = winnerId;
        // A winner who has gone offline gets a null name and the draw messages, while winnerId is
        // still stored.
        Player winner = winnerId == null ? null : Bukkit.getPlayer(winnerId);
        winnerName = winner == null ? null : winner.getName();
        sound("win");

        List<Player> everyone = online(all());
        if (winner != null) {
            broadcast("game.winner", Messages.ph("player", winner.getName()));
            for (Player p : everyone) {
                title(p, "title.winner", NORMAL_TIMES, Messages.ph("player", winner.getName()));
            }
        } else {
            broadcast("game.draw");
            for (Player p : everyone) {
                title(p, "title.draw", NORMAL_TIMES);
            }
        }
    }

    private void finish() {
        // Participants are sent back and unregistered before the phase becomes RESETTING and the
        // manager is asked to reset the arena.
        stopTask();
        stopFloor();
        sendEveryoneBack(false);
        phase = GamePhase.RESETTING;
        manager.resetArena(this);
    }

    /** Clears the game's state and returns it to WAITING after the arena reset. */
    void onResetDone() {
        // alive and spectators need no clearing here, since finish emptied them through
        // sendEveryoneBack.
        phase = GamePhase.WAITING;
        forced = false;
        startedWith = 0;
        placedBlocks.clear();
        floor = null;
        sandstoneVictim = null;
        woolColors.clear();
        activeKits.clear();
        kills.clear();
        winnerId = null;
        winnerName = null;
        matchSeconds = 0;
    }

    void markResetting() {
        // Only the phase changes; the task, floor and player sets are left as they are.
        phase = GamePhase.RESETTING;
    }

    private void sendEveryoneBack(boolean shuttingDown) {
        // The ids are copied before the sets are cleared, because the loop below still needs them
        // to unregister and move each player.
        List<UUID> everyone = all();
        alive.clear();
        spectators.clear();
        for (UUID id : everyone) {
            manager.unregister(id);
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                manager.sendToLobby(p, shuttingDown);
            }
        }
    }

    private void startTask() {
        if (task == null) {
            // Runs on the main thread 20 ticks after scheduling and every 20 ticks after that,
            // about once per second at full tick rate.
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        }
    }

    private void stopTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    // ---- audience helpers ----------------------------------------------------

    List<Player> alivePlayers() {
        return online(alive);
    }

    private List<UUID> all() {
        // Alive players come first, then spectators, each in insertion order because both sets are
        // LinkedHashSets.
        List<UUID> list = new ArrayList<>(alive);
        list.addAll(spectators);
        return list;
    }

    private static List<Player> online(Iterable<UUID> ids) {
        List<Player> list = new ArrayList<>();
        for (UUID id : ids) {
            // Bukkit.getPlayer gives null for players who are offline, and they are skipped.
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    void sound(String key) {
        // A key with no configured sound is ignored.
        Sound sound = settings.get().sounds().get(key);
        if (sound == null) {
            return;
        }
        for (Player p : online(all())) {
            p.playSound(sound, Sound.Emitter.self());
        }
    }

    private void sound(Player player, String key) {
        Sound sound = settings.get().sounds().get(key);
        if (sound != null) {
            player.playSound(sound, Sound.Emitter.self());
        }
    }

    private void celebrate() {
        Settings.Celebration c = settings.get().celebration();
        Player winner = winnerId == null ? null : Bukkit.getPlayer(winnerId);
        // Fireworks need the option enabled and the winner online and still in the arena's world.
        if (!c.fireworks() || winner == null || !winner.getWorld().getName().equals(arena.worldName())) {
            return;
        }
        ThreadLocalRandom r = ThreadLocalRandom.current();
        FireworkEffect.Type[] types = FireworkEffect.Type.values();
        for (int i = 0; i < c.fireworksPerSecond(); i++) {
            // Offsets of up to 3 blocks on each horizontal axis, one block above the winner's
            // feet.
            Location loc = winner.getLocation().add(r.nextDouble(-3, 3), 1, r.nextDouble(-3, 3));
            // The lambda sets up the firework before it is added to the world.
            winner.getWorld().spawn(loc, Firework.class, fw -> {
                FireworkMeta meta = fw.getFireworkMeta();
                meta.addEffect(FireworkEffect.builder()
                        .with(types[r.nextInt(types.length)])
                        .withColor(Color.fromRGB(r.nextInt(0x1000000)))
                        .withFade(Color.WHITE)
                        .flicker(r.nextBoolean())
                        .trail(true)
                        .build());
                meta.setPower(1);
                fw.setFireworkMeta(meta);
            });
        }
    }

    void broadcast(String key, TagResolver... placeholders) {
        for (Player p : online(all())) {
            // Every recipient gets the same placeholders, filled into their own copy of the
            // message.
            messages.send(p, key, placeholders);
        }
    }

    private void title(Player player, String key, Title.Times times, TagResolver... placeholders) {
        // Title and subtitle come from the key with .title and .subtitle appended, using the same
        // placeholders.
        player.showTitle(Title.title(
                messages.get(key + ".title", placeholders),
                messages.get(key + ".subtitle", placeholders),
                times));
    }
}
