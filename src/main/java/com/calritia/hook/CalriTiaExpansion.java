/*
 * Answers PlaceholderAPI requests for CalriTia from two immutable maps that a timer task rebuilds
 * once a second. start fills the maps once before registering, so the first request already finds
 * values, and then schedules refresh on the server scheduler. refresh walks every arena and every
 * online player, renders message components to strings and replaces both map references. onRequest
 * only reads whichever maps are current and never touches game state itself. Per-player keys are
 * looked up by UUID; every other key goes to the global map, whose keys are built from arena
 * names.
 */
package com.calritia.hook;

import com.calritia.arena.Arena;
import com.calritia.arena.ArenaManager;
import com.calritia.config.Settings;
import com.calritia.game.Game;
import com.calritia.game.GameManager;
import com.calritia.game.GamePhase;
import com.calritia.kit.Kit;
import com.calritia.kit.KitService;
import com.calritia.message.Messages;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** Exposes CalriTia state to other plugins through the {@code %calritia_*%}
 *  placeholders of PlaceholderAPI. */
public final class CalriTiaExpansion extends PlaceholderExpansion {

    /**
     * Used for the scheduler task and for the name and version details from the plugin meta.
     */
    private final Plugin plugin;
    private final ArenaManager arenas;
    private final GameManager games;
    private final KitService kits;
    private final Messages messages;
    /**
     * Read through get() at every use rather than stored, so a supplier that returns a new
     * Settings object takes effect on the next refresh or text() call.
     */
    private final Supplier<Settings> settings;

    /** Last snapshot of the values, rebuilt every second so
     *  {@link #onRequest} only reads these maps. */
    private volatile Map<String, String> global = Map.of();
    /**
     * Keyed by online player UUID, and each inner map always holds exactly arena, kills and kit; a
     * player who logs off drops out at the next refresh.
     */
    private volatile Map<UUID, Map<String, String>> perPlayer = Map.of();

    public CalriTiaExpansion(Plugin plugin, ArenaManager arenas, GameManager games,
                             KitService kits, Messages messages, Supplier<Settings> settings) {
        this.plugin = plugin;
        this.arenas = arenas;
        this.games = games;
        this.kits = kits;
        this.messages = messages;
        this.settings = settings;
    }

    /** Registers the expansion and starts the snapshot refresh task. */
    public void start() {
        // Runs before register so that no request sees the initial empty maps.
        refresh();
        register();
        // First run after 20 ticks, then every 20 ticks, which is one second at 20 ticks per
        // second; runTaskTimer runs refresh on the main thread, where game state is read.
        Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, 20L, 20L);
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "calritia";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return String.join(", ", plugin.getPluginMeta().getAuthors());
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // survive PlaceholderAPI reloads without re-registering
    }

    @Override
    public String onRequest(OfflinePlayer offline, @NotNull String params) {
        // Lowercased with Locale.ROOT so that Kills and KILLS hit the same key, matching the
        // lowercased arena names that refresh puts into the global keys.
        String p = params.toLowerCase(Locale.ROOT);
        // Per-player: taken from the snapshot of online players.
        return switch (p) {
            case "arena", "kills", "kit" -> {
                // A null player, meaning a request without player context, skips the lookup and
                // falls through to the defaults below.
                Map<String, String> mine = offline == null ? null
                        : perPlayer.get(offline.getUniqueId());
                if (mine != null) {
                    yield mine.get(p);
                }
                // A player missing from the snapshot, for example one who joined since the last
                // refresh, gets "0" for kills and an empty string for arena and kit.
                yield p.equals("kills") ? "0" : "";
            }
            // Global: arena count/max/phase/status and total_players.
            // Unknown parameters return null.
            default -> global.get(p);
        };
    }

    /**
     * Fills fresh HashMaps, then publishes immutable copies through the volatile fields, so a
     * reader sees either the old snapshot or the complete new one, never a half-built map.
     */
    private void refresh() {
        Map<String, String> g = new HashMap<>();
        int total = 0;
        for (Arena arena : arenas.all()) {
            Game game = games.existingGame(arena).orElse(null);
            String name = arena.name().toLowerCase(Locale.ROOT);
            // players_ counts aliveCount, while total_players below sums participantCount, so the
            // total need not equal the sum of the players_ values.
            g.put("players_" + name, String.valueOf(game == null ? 0 : game.aliveCount()));
            // Takes the lower of the configured maximum and the spawn count; maxPlayers 12 with 8
            // spawns gives "8".
            g.put("max_" + name, String.valueOf(Math.min(settings.get().maxPlayers(), arena.spawns().size())));
            // An arena with no game reads "waiting"; otherwise the enum name is lowercased, so
            // MATCH becomes "match".
            g.put("phase_" + name, game == null ? "waiting" : game.phase().name().toLowerCase(Locale.ROOT));
            g.put("status_" + name, text(status(arena, game)));
            if (game != null) {
                total += game.participantCount();
            }
        }
        g.put("total_players", String.valueOf(total));

        Map<UUID, Map<String, String>> pp = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A player outside any game gets arena "" and kills "0", but the kit text still
            // reflects their stored choice.
            Game own = games.gameOf(player).orElse(null);
            pp.put(player.getUniqueId(), Map.of(
                    "arena", own == null ? "" : own.arena().name(),
                    "kills", own == null ? "0" : String.valueOf(own.kills(player.getUniqueId())),
                    "kit", text(kitName(player, own))));
        }
        this.global = Map.copyOf(g);
        this.perPlayer = Map.copyOf(pp);
    }

    private Component status(Arena arena, Game game) {
        // The readiness check comes first, so an arena that is not ready reports not-ready even
        // while it has a game.
        if (!games.isReady(arena)) {
            return messages.get("placeholders.status-not-ready");
        }
        GamePhase phase = game == null ? GamePhase.WAITING : game.phase();
        // The switch expression covers every GamePhase with no default branch, so adding a phase
        // does not compile until it is mapped here. STARTING and MATCH both read as playing, and
        // PREGAME reads as starting.
        return messages.get(switch (phase) {
            case WAITING -> "placeholders.status-waiting";
            case PREGAME -> "placeholders.status-starting";
            case STARTING, MATCH -> "placeholders.status-playing";
            case ENDING, RESETTING -> "placeholders.status-resetting";
        });
    }

    private Component kitName(Player player, Game game) {
        // The kit actually assigned in the game takes priority over the player's stored choice.
        Kit active = game == null ? null : game.kitOf(player.getUniqueId());
        if (active != null) {
            return active.displayName();
        }
        String choice = kits.choice(player);
        if (choice == null || choice.equals("random")) {
            return messages.get("scoreboard.random-kit");
        }
        // A stored id that no longer matches any kit shows the same random-kit text as no choice
        // at all.
        return kits.kits().get(choice).map(Kit::displayName).orElse(messages.get("scoreboard.random-kit"));
    }

    private String text(Component c) {
        // Legacy section colours when enabled, plain text otherwise.
        return settings.get().placeholderColors()
                ? LegacyComponentSerializer.legacySection().serialize(c)
                : PlainTextComponentSerializer.plainText().serialize(c);
    }
}
