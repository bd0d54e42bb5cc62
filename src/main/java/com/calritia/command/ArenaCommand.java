/*
 * Handles the /sr arena subcommands that build, inspect and fix up arenas. handle lowercases the
 * first argument and refuses any mutating subcommand whose named arena is busy in a game. It then
 * routes through a switch, mostly via withArena, which resolves the second argument to an Arena or
 * reports usage or not-found. Each setter changes the Arena object and then passes it to
 * arenas.save, and all feedback goes through Messages keys with placeholders. scanChests loads
 * chunks asynchronously and applies its result in a callback, and suggest mirrors the same
 * argument positions for tab completion.
 */
package com.calritia.command;

import static com.calritia.message.Messages.ph;

import com.calritia.arena.Arena;
import com.calritia.arena.ArenaManager;
import com.calritia.arena.BlockPos;
import com.calritia.arena.Region;
import com.calritia.arena.StoredLocation;
import com.calritia.config.Settings;
import com.calritia.game.GameManager;
import com.calritia.loot.LootTables;
import com.calritia.message.Messages;
import com.calritia.setup.SelectionWand;
import com.calritia.world.TemplateService;
import com.calritia.world.WorldService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * All {@code /sr arena ...} subcommands.
 */
public final class ArenaCommand {

    /**
     * Names offered for first-argument tab completion only; dispatch lives in the switch in
     * handle, so a new subcommand must be added in both places.
     */
    private static final List<String> SUBS = List.of(
            "create", "delete", "list", "info", "tp", "setregion", "addspawn", "removespawn",
            "setlobby", "setspectator", "setsandstone", "scanchests", "settier", "savetemplate");
    /** Subcommands that mutate an arena - rejected while that arena is busy. */
    private static final Set<String> CHANGES = Set.of(
            "delete", "setregion", "addspawn", "removespawn", "setlobby", "setspectator",
            "setsandstone", "scanchests", "settier", "savetemplate");

    private final Messages messages;
    private final ArenaManager arenas;
    private final WorldService worlds;
    private final SelectionWand wand;
    /**
     * Read through get() on every info call rather than captured once, so info always uses the
     * values the supplier currently returns.
     */
    private final Supplier<Settings> settings;
    private final GameManager games;
    private final TemplateService templates;
    private final LootTables loot;

    public ArenaCommand(Messages messages, ArenaManager arenas, WorldService worlds, SelectionWand wand,
                        Supplier<Settings> settings, GameManager games, TemplateService templates,
                        LootTables loot) {
        this.messages = messages;
        this.arenas = arenas;
        this.worlds = worlds;
        this.wand = wand;
        this.settings = settings;
        this.games = games;
        this.templates = templates;
        this.loot = loot;
    }

    /**
     * args[0] is the subcommand and args[1] the arena name. The busy check runs before dispatch,
     * so a running game blocks, for example, "addspawn" on its arena, while an unknown name passes
     * here and is reported as not-found by withArena. create is not in CHANGES, so it is never
     * blocked.
     */
    public void handle(CommandSender sender, String[] args) {
        // No arguments becomes the empty string, which matches no case and falls to the help
        // message.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (CHANGES.contains(sub) && args.length >= 2) {
            Optional<Arena> target = arenas.get(args[1]);
            if (target.isPresent() && games.isBusy(target.get())) {
                messages.send(sender, "game.arena-busy", ph("arena", target.get().name()));
                return;
            }
        }
        switch (sub) {
            case "create" -> create(sender, args);
            // The arena is removed from the manager before GameManager is told to forget it; a
            // running game was already rejected by the busy check above.
            case "delete" -> withArena(sender, args, "delete <name>", arena -> {
                arenas.delete(arena);
                games.forgetArena(arena);
                messages.send(sender, "arena.deleted", ph("arena", arena.name()));
            });
            case "setregion" -> withArena(sender, args, "setregion <name>", a -> setRegion(sender, a));
            case "addspawn" -> withArena(sender, args, "addspawn <name>", a -> addSpawn(sender, a));
            case "removespawn" -> withArena(sender, args, "removespawn <name> [number]", a -> removeSpawn(sender, a, args));
            case "setlobby" -> withArena(sender, args, "setlobby <name>", a -> setLobby(sender, a));
            case "setspectator" -> withArena(sender, args, "setspectator <name>", a -> setSpectator(sender, a));
            case "setsandstone" -> withArena(sender, args, "setsandstone <name> <startY> <maxY>", a -> setSandstone(sender, a, args));
            case "scanchests" -> withArena(sender, args, "scanchests <name>", a -> scanChests(sender, a));
            case "settier" -> withArena(sender, args, "settier <name> <tier>", a -> setTier(sender, a, args));
            case "savetemplate" -> withArena(sender, args, "savetemplate <name>", a -> games.saveTemplate(a, sender));
            case "info" -> withArena(sender, args, "info <name>", a -> info(sender, a));
            case "tp" -> withArena(sender, args, "tp <name>", a -> teleport(sender, a));
            case "list" -> list(sender);
            // Covers both the empty subcommand and any unrecognised word.
            default -> messages.send(sender, "help");
        }
    }

    // ---- subcommands ----

    private void list(CommandSender sender) {
        // With no arenas only the empty message is sent and no header is sent.
        if (arenas.all().isEmpty()) {
            messages.send(sender, "arena.list-empty");
            return;
        }
        messages.send(sender, "arena.list-header");
        for (Arena arena : arenas.all()) {
            // Readiness comes from GameManager, not from Arena.problems as in info.
            boolean ready = games.isReady(arena);
            messages.send(sender, "arena.list-entry", ph("arena", arena.name()), ph("world", arena.worldName()),
                    messages.phMessage("status", ready ? "arena.status-ready" : "arena.status-not-ready"));
        }
    }

    /**
     * Must be run by a player, because the arena's world is the player's current world. The name
     * is lowercased before validation and the duplicate check. The world must be managed by
     * WorldService and may host only one arena.
     */
    private void create(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            usage(sender, "create <name>");
            return;
        }
        String name = args[1].toLowerCase(Locale.ROOT);
        if (!WorldService.isValidName(name)) {
            messages.send(sender, "arena.invalid-name");
            return;
        }
        if (arenas.get(name).isPresent()) {
            messages.send(sender, "arena.exists", ph("arena", name));
            return;
        }
        String world = player.getWorld().getName();
        if (!worlds.isManaged(world)) {
            messages.send(sender, "arena.wrong-world-type");
            return;
        }
        Optional<Arena> existing = arenas.byWorld(world);
        if (existing.isPresent()) {
            messages.send(sender, "arena.world-taken", ph("arena", existing.get().name()));
            return;
        }
        arenas.create(name, world);
        messages.send(sender, "arena.created", ph("arena", name), ph("world", world));
    }

    /**
     * problems is computed once, with the configured minimum player count and whether a template
     * exists. The same list decides the header status and the closing ready or problems section,
     * so the two always agree.
     */
    private void info(CommandSender sender, Arena arena) {
        Settings s = settings.get();
        boolean hasTemplate = templates.hasTemplate(arena);
        List<Arena.Problem> problems = arena.problems(s.minPlayers(), hasTemplate);

        messages.send(sender, "info.header", ph("arena", arena.name()),
                messages.phMessage("status", problems.isEmpty() ? "arena.status-ready" : "arena.status-not-ready"));
        messages.send(sender, "info.world", ph("world", arena.worldName()));

        Region r = arena.region();
        // A missing region is passed as null, so sendValue shows the not-set text instead of
        // coordinates.
        sendValue(sender, "info.region", r == null ? null : r.min() + " to " + r.max()
                + " (" + r.sizeX() + "x" + r.sizeY() + "x" + r.sizeZ() + ")");

        // The displayed maximum is capped by the number of spawns; for example, a configured
        // maximum of 12 with 8 spawns shows 8.
        int maxPlayers = Math.min(s.maxPlayers(), arena.spawns().size());
        messages.send(sender, "info.spawns", ph("count", arena.spawns().size()), ph("max", maxPlayers));
        // Spawns are listed 1-based, the same numbering that removespawn accepts.
        for (int i = 0; i < arena.spawns().size(); i++) {
            messages.send(sender, "info.spawn-entry", ph("index", i + 1), ph("pos", arena.spawns().get(i)));
        }
        sendValue(sender, "info.lobby", arena.lobby());
        sendValue(sender, "info.spectator", arena.spectator());
        // Only the start Y is tested; when it is null the whole sandstone line shows as not set.
        sendValue(sender, "info.sandstone", arena.sandstoneStartY() == null ? null
                : "Y " + arena.sandstoneStartY() + " to Y " + arena.sandstoneMaxY());

        List<String> tiers = new ArrayList<>();
        // Each tier becomes "name count" and they are comma-joined; an arena with no tiers shows
        // "-".
        arena.tierCounts().forEach((tier, n) -> tiers.add(tier + " " + n));
        messages.send(sender, "info.chests", ph("count", arena.chests().size()),
                ph("tiers", tiers.isEmpty() ? "-" : String.join(", ", tiers)));
        messages.send(sender, "info.template", messages.phMessage("value",
                hasTemplate ? "info.saved" : "info.not-set"));
        // A game line appears only when GameManager already holds a game for this arena.
        games.existingGame(arena).ifPresent(g ->
                messages.send(sender, "info.game", ph("phase", g.phase().name().toLowerCase(Locale.ROOT)),
                        ph("count", g.participantCount())));

        if (problems.isEmpty()) {
            messages.send(sender, "info.ready");
        } else {
            messages.send(sender, "info.problems-header");
            for (Arena.Problem p : problems) {
                messages.send(sender, p.messageKey(), p.placeholders());
            }
        }
    }

    /**
     * Teleports to the spectator point when one is set. Otherwise it loads the arena world and
     * uses its spawn location, and a failed load is reported with the world.create-failed key. The
     * confirmation is sent without waiting for teleportAsync to finish.
     */
    private void teleport(CommandSender sender, Arena arena) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        org.bukkit.Location target = arena.spectator() != null ? arena.spectator().toLocation() : null;
        if (target == null) {
            World world = worlds.load(arena.worldName());
            if (world == null) {
                messages.send(sender, "world.create-failed", ph("world", arena.worldName()));
                return;
            }
            target = world.getSpawnLocation();
        }
        player.teleportAsync(target);
        messages.send(sender, "arena.teleported", ph("arena", arena.name()));
    }

    /**
     * Requires a complete wand selection made in the arena's own world. The new region replaces
     * any earlier one.
     */
    private void setRegion(CommandSender sender, Arena arena) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        SelectionWand.Selection sel = wand.selection(player);
        if (sel == null || !sel.complete()) {
            messages.send(sender, "arena.no-selection");
            return;
        }
        if (!sel.world().equals(arena.worldName())) {
            messages.send(sender, "arena.selection-wrong-world");
            return;
        }
        Region region = Region.of(sel.pos1(), sel.pos2());
        arena.setRegion(region);
        arenas.save(arena);
        // Widened to long before multiplying: a 3000 x 384 x 3000 region is 3,456,000,000 blocks,
        // which would overflow int.
        long blocks = (long) region.sizeX() * region.sizeY() * region.sizeZ();
        messages.send(sender, "arena.region-set", ph("size", blocks), ph("min", region.min()), ph("max", region.max()));
    }

    /**
     * Only works while the player stands in the arena world.
     */
    private void addSpawn(CommandSender sender, Arena arena) {
        Player player = requireInArenaWorld(sender, arena);
        if (player == null) {
            return;
        }
        Location loc = player.getLocation();
        // Snap to the block center, keeping the player's yaw and levelling the pitch.
        Location snapped = new Location(loc.getWorld(), loc.getBlockX() + 0.5, loc.getY(),
                loc.getBlockZ() + 0.5, loc.getYaw(), 0f);
        arena.addSpawn(StoredLocation.of(snapped));
        arenas.save(arena);
        // The new spawn is appended, so its 1-based index equals the new size.
        messages.send(sender, "arena.spawn-added", ph("index", arena.spawns().size()), ph("count", arena.spawns().size()));
        // A spawn outside the region is still saved; only a warning follows, and there is no check
        // when no region is set.
        if (arena.region() != null && !arena.region().contains(snapped.getX(), snapped.getY(), snapped.getZ())) {
            messages.send(sender, "arena.spawn-outside-warning");
        }
    }

    /**
     * Without a number, the last spawn is removed. With no spawns the default index is 0, which
     * fails the range check and reports bad-index.
     */
    private void removeSpawn(CommandSender sender, Arena arena, String[] args) {
        int count = arena.spawns().size();
        Integer index = args.length >= 3 ? parseInt(sender, args[2]) : Integer.valueOf(count);
        if (index == null) {
            return;
        }
        if (index < 1 || index > count) {
            messages.send(sender, "arena.spawn-bad-index", ph("index", index), ph("count", count));
            return;
        }
        // The user-facing 1-based index is converted to the list's 0-based position.
        arena.removeSpawn(index - 1);
        arenas.save(arena);
        messages.send(sender, "arena.spawn-removed", ph("index", index), ph("count", arena.spawns().size()));
    }

    /**
     * Uses requirePlayer rather than requireInArenaWorld, so the lobby may be set in any world,
     * with the player's full position and facing.
     */
    private void setLobby(CommandSender sender, Arena arena) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        StoredLocation loc = StoredLocation.of(player.getLocation());
        arena.setLobby(loc);
        arenas.save(arena);
        messages.send(sender, "arena.lobby-set", ph("pos", loc));
    }

    /**
     * The spectator point, unlike the lobby, must lie in the arena world.
     */
    private void setSpectator(CommandSender sender, Arena arena) {
        Player player = requireInArenaWorld(sender, arena);
        if (player == null) {
            return;
        }
        StoredLocation loc = StoredLocation.of(player.getLocation());
        arena.setSpectator(loc);
        arenas.save(arena);
        messages.send(sender, "arena.spectator-set", ph("pos", loc));
    }

    /**
     * Both Y values are parsed before any bounds check, and each parse failure has already been
     * reported when it returns null.
     */
    private void setSandstone(CommandSender sender, Arena arena, String[] args) {
        if (args.length < 4) {
            usage(sender, "setsandstone <name> <startY> <maxY>");
            return;
        }
        Integer start = parseInt(sender, args[2]);
        if (start == null) {
            return;
        }
        Integer max = parseInt(sender, args[3]);
        if (max == null) {
            return;
        }
        World world = Bukkit.getWorld(arena.worldName());
        // If the arena world is not loaded, the fixed fallback range -64 to 319 is used instead of
        // the world's limits.
        int minHeight = world == null ? -64 : world.getMinHeight();
        // getMaxHeight is exclusive, so one is subtracted to get the highest allowed Y.
        int maxHeight = world == null ? 319 : world.getMaxHeight() - 1;
        // start must be strictly below max; for example, 70 and 70 is rejected, as is any value
        // outside the world's height range.
        if (start >= max || start < minHeight || max > maxHeight) {
            messages.send(sender, "arena.sandstone-bad", ph("min", minHeight), ph("max", maxHeight));
            return;
        }
        arena.setSandstone(start, max);
        arenas.save(arena);
        messages.send(sender, "arena.sandstone-set", ph("start", start), ph("max", max));
        Region r = arena.region();
        // Extending past the region's Y bounds only warns, because the values are already saved.
        if (r != null && (start < r.min().y() || max > r.max().y())) {
            messages.send(sender, "arena.sandstone-outside-warning",
                    ph("min", r.min().y()), ph("max", r.max().y()));
        }
    }

    /**
     * Rebuilds the arena's whole chest list from the chests currently inside the region, so a
     * region must be set first.
     */
    private void scanChests(CommandSender sender, Arena arena) {
        Region r = arena.region();
        if (r == null) {
            messages.send(sender, "arena.no-region", ph("arena", arena.name()));
            return;
        }
        World world = worlds.load(arena.worldName());
        if (world == null) {
            messages.send(sender, "world.create-failed", ph("world", arena.worldName()));
            return;
        }
        // Arithmetic shift gives the chunk coordinate, rounding down for negatives: x = -1 gives
        // chunk -1 and x = 16 gives chunk 1.
        int minCx = r.min().x() >> 4, maxCx = r.max().x() >> 4;
        int minCz = r.min().z() >> 4, maxCz = r.max().z() >> 4;
        // One future per chunk in the rectangle of chunks covering the region.
        List<CompletableFuture<Chunk>> futures = new ArrayList<>();
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                futures.add(world.getChunkAtAsync(cx, cz));
            }
        }
        messages.send(sender, "arena.scan-started", ph("chunks", futures.size()));
        // Runs only after every chunk future completes normally. If any future fails, allOf
        // completes exceptionally and this block never runs, so nothing is saved and no done
        // message is sent.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenRun(() -> {
            // Identity comparison, so a deleted arena or a new arena with the same name is not
            // overwritten by this scan's result.
            if (arenas.get(arena.name()).orElse(null) != arena) {
                return; // arena was deleted or replaced while scanning
            }
            List<BlockPos> found = new ArrayList<>();
            for (CompletableFuture<Chunk> f : futures) {
                // join cannot block here because allOf has already completed.
                for (BlockState state : f.join().getTileEntities()) {
                    // Edge chunks may hold chests outside the region, so each position is tested
                    // against the region. Each half of a double chest is its own Chest state, so
                    // both halves are recorded.
                    if (state instanceof Chest && r.contains(state.getX(), state.getY(), state.getZ())) {
                        found.add(new BlockPos(state.getX(), state.getY(), state.getZ()));
                    }
                }
            }
            // Replaces the chest list rather than merging, so chests removed from the map
            // disappear from the arena.
            arena.setChests(found);
            arenas.save(arena);
            messages.send(sender, "arena.scan-done", ph("count", found.size()), ph("arena", arena.name()));
        });
    }

    /**
     * Checks run in order: usage, player in the arena world, known tier, a chest within six blocks
     * of the player's view, and a chest inside the region. Each failure sends its own message and
     * stops.
     */
    private void setTier(CommandSender sender, Arena arena, String[] args) {
        if (args.length < 3) {
            usage(sender, "settier <name> <tier>");
            return;
        }
        Player player = requireInArenaWorld(sender, arena);
        if (player == null) {
            return;
        }
        // The tier is lowercased before the loot lookup and before it is stored.
        String tier = args[2].toLowerCase(Locale.ROOT);
        if (loot.get(tier).isEmpty()) {
            messages.send(sender, "arena.tier-unknown", ph("tier", tier),
                    ph("tiers", String.join(", ", loot.tierNames())));
            return;
        }
        Block target = player.getTargetBlockExact(6);
        // getState(false) reads the live block state instead of a snapshot; the pattern binds
        // chest for the double-chest check below.
        if (target == null || !(target.getState(false) instanceof Chest chest)) {
            messages.send(sender, "arena.not-a-chest");
            return;
        }
        if (arena.region() == null || !arena.region().contains(BlockPos.of(target))) {
            messages.send(sender, "arena.chest-outside-region");
            return;
        }
        // Double chests get the tier on both of their halves.
        List<Block> halves = new ArrayList<>();
        // For a double chest, both halves get the same tier, so whichever half the chest list
        // records maps to it.
        if (chest.getInventory().getHolder() instanceof DoubleChest dc
                && dc.getLeftSide() instanceof Chest left && dc.getRightSide() instanceof Chest right) {
            halves.add(left.getBlock());
            halves.add(right.getBlock());
        } else {
            halves.add(target);
        }
        for (Block half : halves) {
            arena.setChestTier(BlockPos.of(half), tier);
        }
        arenas.save(arena);
        // The message reports the targeted block, even when two halves were set.
        messages.send(sender, "arena.tier-set", ph("pos", BlockPos.of(target)), ph("tier", tier));
    }

    // ---- helpers ----

    private interface ArenaAction { void run(Arena arena); }

    /** Resolves the arena by name, sends usage when the name is missing, and runs the action. */
    private void withArena(CommandSender sender, String[] args, String usage, ArenaAction action) {
        if (args.length < 2) {
            usage(sender, usage);
            return;
        }
        Optional<Arena> arena = arenas.get(args[1]);
        if (arena.isEmpty()) {
            messages.send(sender, "arena.not-found", ph("arena", args[1]));
            return;
        }
        action.run(arena.get());
    }

    /**
     * Returns null after telling a non-player sender the command is for players only, so callers
     * just return.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player p) {
            return p;
        }
        messages.send(sender, "players-only");
        return null;
    }

    /**
     * Worlds are compared by name, the same form the arena stores.
     */
    private Player requireInArenaWorld(CommandSender sender, Arena arena) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return null;
        }
        if (!player.getWorld().getName().equals(arena.worldName())) {
            messages.send(sender, "arena.wrong-world", ph("world", arena.worldName()));
            return null;
        }
        return player;
    }

    /**
     * Returns null after reporting text that is not an integer, including out-of-range input, so
     * callers only test for null.
     */
    private Integer parseInt(CommandSender sender, String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            messages.send(sender, "invalid-number", ph("value", text));
            return null;
        }
    }

    private void usage(CommandSender sender, String usage) {
        // Prefixes the command path so usage strings are written relative to /sr arena.
        messages.send(sender, "usage", Messages.ph("usage", "/sr arena " + usage));
    }

    /**
     * A null value shows the localized not-set message as a component. Any other value is rendered
     * through ph, for example a StoredLocation or a Region summary string.
     */
    private void sendValue(CommandSender sender, String key, Object value) {
        if (value == null) {
            messages.send(sender, key, Placeholder.component("value", messages.get("info.not-set")));
        } else {
            messages.send(sender, key, ph("value", value));
        }
    }

    // ---- tab completion ----

    public List<String> suggest(String[] args) {
        // Zero or one argument completes the subcommand name; zero is matched against an empty
        // prefix.
        if (args.length <= 1) {
            return CalriTiaCommand.filter(SUBS, args.length == 0 ? "" : args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Every subcommand except create and list takes an existing arena name second, so those
        // are suggested there.
        if (args.length == 2 && !sub.equals("create") && !sub.equals("list")) {
            return CalriTiaCommand.filter(arenas.all().stream().map(Arena::name).toList(), args[1]);
        }
        if (args.length == 3 && sub.equals("settier")) {
            return CalriTiaCommand.filter(loot.tierNames(), args[2]);
        }
        if (args.length == 3 && sub.equals("removespawn")) {
            // Suggests the valid 1-based spawn numbers 1..n for the named arena, or nothing if the
            // name does not resolve.
            return arenas.get(args[1]).map(a -> {
                List<String> nums = new ArrayList<>();
                for (int i = 1; i <= a.spawns().size(); i++) {
                    nums.add(String.valueOf(i));
                }
                return CalriTiaCommand.filter(nums, args[2]);
            }).orElse(List.of());
        }
        return List.of();
    }
}
