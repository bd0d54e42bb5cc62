/*
 * Keeps a private sidebar for every online participant of every game, refreshed by a repeating
 * task that start schedules and shutdown cancels. Each pass of update first switches back and
 * forgets the board of anyone offline, out of all games, or whose scoreboard setting is off, and
 * then renders everyone still taking part. render creates a board on first use through create,
 * which records the board the player had before so restore can hand it back. The rows come from a
 * message list picked by phase group and filled with placeholders built for that one player.
 */
package com.calritia.game;

import com.calritia.config.Settings;
import com.calritia.kit.Kit;
import com.calritia.kit.KitService;
import com.calritia.message.Messages;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Paints every player of a live game with a private sidebar scoreboard.
 *
 * Each player gets their own {@link Scoreboard}, so the board never shows up on
 * anyone else's screen. Lines are keyed by index, their scores render no number
 * (NumberFormat.blank), and indices past the current line count are reset so no
 * stale rows remain.
 */
public final class GameScoreboard implements Listener {

    /** Number of sidebar rows used at most. */
    private static final int MAX_LINES = 15;

    /**
     * previous is the board the player was showing when create swapped this one in; restore gives
     * it back and falls back to the main scoreboard when it is null.
     */
    private record Board(Scoreboard scoreboard, Objective objective, Scoreboard previous) {
    }

    private final Plugin plugin;
    private final GameManager games;
    private final KitService kits;
    private final Messages messages;
    private final Supplier<Settings> settings;

    /**
     * Keyed by player id; entries are added only by render and removed by update's iterator,
     * onQuit and shutdown.
     */
    private final Map<UUID, Board> boards = new HashMap<>();
    /**
     * Null until start runs; shutdown checks for that.
     */
    private BukkitTask task;

    public GameScoreboard(Plugin plugin, GameManager games, KitService kits,
                          Messages messages, Supplier<Settings> settings) {
        this.plugin = plugin;
        this.games = games;
        this.kits = kits;
        this.messages = messages;
        this.settings = settings;
    }

    public void start() {
        // Runs update on the main thread after 10 ticks and then every 10 ticks, about twice a
        // second at 20 ticks per second.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::update, 10L, 10L);
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
        }
        // Every board is restored before the map is cleared, because restore looks its board up in
        // the map.
        for (UUID id : boards.keySet()) {
            restore(id);
        }
        boards.clear();
    }

    /** Syncs every game's participants: render their board, drop strays. */
    private void update() {
        // Read on every pass, so turning the setting off restores all boards on the next run.
        boolean enabled = settings.get().scoreboardEnabled();

        // Players who are offline or no longer in a game (or a disabled
        // scoreboard) get their previous board back.
        Iterator<Map.Entry<UUID, Board>> it = boards.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Board> entry = it.next();
            Player p = Bukkit.getPlayer(entry.getKey());
            if (!enabled || p == null || games.gameOf(p).isEmpty()) {
                // restore runs before it.remove, since restore finds the board through the map
                // entry that is about to go.
                restore(entry.getKey());
                it.remove();
            }
        }

        if (!enabled) {
            return;
        }
        for (Game game : games.games()) {
            for (UUID id : game.participants()) {
                Player p = Bukkit.getPlayer(id);
                if (p != null) {
                    render(p, game);
                }
            }
        }
    }

    private void render(Player player, Game game) {
        // The first render for a player creates the board and puts it on their screen; later
        // passes reuse it.
        Board board = boards.computeIfAbsent(player.getUniqueId(),
                id -> create(player));

        board.objective.displayName(messages.get("scoreboard.title",
                Messages.ph("arena", game.arena().name())));

        TagResolver placeholders = placeholders(player, game);
        List<Component> lines = messages.getList(
                "scoreboard.lines." + group(game.phase()), placeholders);

        // Example: a list of 18 lines shows only the first 15; a list of 3 uses line0 to line2
        // with scores 3, 2 and 1.
        int count = Math.min(lines.size(), MAX_LINES);
        for (int i = 0; i < count; i++) {
            Score score = board.objective.getScore("line" + i);
            // Descending scores keep the config's top line on top.
            score.setScore(count - i);
            score.customName(lines.get(i));
        }
        // Rows past the current content are cleared so no stale entry remains.
        for (int i = count; i < MAX_LINES; i++) {
            board.scoreboard.resetScores("line" + i);
        }
    }

    private Board create(Player player) {
        Scoreboard sb = Bukkit.getScoreboardManager().getNewScoreboard();
        // DUMMY criteria means the scores change only through setScore in render.
        Objective obj = sb.registerNewObjective("calritia",
                Criteria.DUMMY, Component.empty());
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);
        obj.numberFormat(NumberFormat.blank());
        // The current board is read before setScoreboard, otherwise previous would point at the
        // new board itself.
        Board board = new Board(sb, obj, player.getScoreboard());
        player.setScoreboard(sb);
        return board;
    }

    /**
     * Put the player back on the board they came with — but only if our board
     * is still their current one; a board set by something else stays.
     */
    private void restore(UUID id) {
        Board board = boards.get(id);
        Player p = Bukkit.getPlayer(id);
        if (board == null || p == null) {
            return;
        }
        // Identity check, so a board another plugin set in the meantime is left alone.
        if (p.getScoreboard() == board.scoreboard) {
            p.setScoreboard(board.previous != null ? board.previous
                    : Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only forgets the board; the player's scoreboard is not switched back here.
        boards.remove(event.getPlayer().getUniqueId());
    }

    /** Waiting covers PREGAME/STARTING too: one board across the whole countdown. */
    private static String group(GamePhase phase) {
        return switch (phase) {
            case WAITING, PREGAME, STARTING -> "waiting";
            case MATCH -> "match";
            case ENDING, RESETTING -> "ending";
        };
    }

    private TagResolver placeholders(Player player, Game game) {
        UUID id = player.getUniqueId();
        Settings s = settings.get();
        // Clamped at zero; example: minimum 4 with 1 alive gives 3, with 6 alive gives 0.
        int needed = Math.max(0, s.minPlayers() - game.aliveCount());

        Component status = switch (game.phase()) {
            case WAITING -> messages.get("scoreboard.status-waiting",
                    Messages.ph("needed", needed));
            case PREGAME -> messages.get("scoreboard.status-starting",
                    Messages.ph("seconds", game.secondsLeft()));
            case STARTING -> messages.get("scoreboard.status-get-ready",
                    Messages.ph("seconds", game.secondsLeft()));
            default -> Component.empty();
        };

        int t = game.matchSeconds();
        // Minutes and zero-padded seconds; example: 125 seconds gives "2:05".
        String time = "%d:%02d".formatted(t / 60, t % 60);

        Component winner = game.winnerName() == null
                ? messages.get("scoreboard.no-winner") : Component.text(game.winnerName());

        // players and alive both come from aliveCount; status is empty outside the three countdown
        // phases.
        return TagResolver.resolver(
                Messages.ph("arena", game.arena().name()),
                Messages.ph("players", game.aliveCount()),
                Messages.ph("max", game.maxPlayers()),
                Messages.ph("needed", needed),
                Messages.ph("alive", game.aliveCount()),
                Messages.ph("kills", game.kills(id)),
                Messages.ph("time", time),
                Placeholder.component("status", status),
                Placeholder.component("kit", kitName(player, game)),
                Placeholder.component("sandstone", game.sandstoneStatus()),
                Placeholder.component("winner", winner));
    }

    private Component kitName(Player player, Game game) {
        // The kit the player actually has in this game.
        Kit active = game.kitOf(player.getUniqueId());
        if (active != null) {
            return active.displayName();
        }
        // During MATCH or ENDING a missing kit shows no-kit; the other phases fall through to the
        // player's pick.
        if (game.phase() == GamePhase.MATCH || game.phase() == GamePhase.ENDING) {
            return messages.get("scoreboard.no-kit");
        }
        // Before the match: the kit the player picked, or random.
        String choice = kits.choice(player);
        if (choice == null || choice.equals("random")) {
            return messages.get("scoreboard.random-kit");
        }
        // A picked id that is no longer among the loaded kits also shows the random-kit text.
        return kits.kits().get(choice)
                .map(Kit::displayName)
                .orElse(messages.get("scoreboard.random-kit"));
    }
}
