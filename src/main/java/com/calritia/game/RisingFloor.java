/*
 * Drives a floor of one block type that climbs through an arena region in layers. begin starts a
 * per-tick task and keeps the region's chunks loaded; stop cancels the task and releases them.
 * secondTick advances the timeline in whole seconds and only raises targetLevel through
 * orderLayer. The per-tick fill places blocks up to that level within a budget and tracks progress
 * in filledLevel and fillCursor. Touch checks and the queries treat layers up to filledLevel as
 * solid and test real blocks on layers that are still being placed. The two status methods read
 * the same counters for the scoreboard and the action bar.
 */
package com.calritia.game;

import com.calritia.arena.Region;
import com.calritia.config.Settings;
import com.calritia.message.Messages;

import net.kyori.adventure.text.Component;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The rising sandstone floor: after a start delay it rises one layer per
 * interval until it reaches the top, then periodically damages the players
 * still alive. Players touching the floor are killed.
 */
final class RisingFloor {

    private final Plugin plugin;
    private final Game game;
    private final Settings.Sandstone cfg;
    private final World world;
    private final Region region;
    private final int startY;
    private final int maxY;
    private final BlockData blockData;

    /**
     * Non-null exactly while running; the async chunk callbacks in begin read it to tell whether
     * stop has already run.
     */
    private BukkitTask task;
    private boolean rising;

    /** Highest layer ordered so far; the filling catches up to it over several ticks. */
    private int targetLevel;
    /**
     * filledLevel is the highest fully covered layer and fillCursor the next block index in the
     * layer above it, counted x first, then z; startY - 1 means no layer yet.
     */
    private int filledLevel;
    private int fillCursor;

    /**
     * Seconds until rising starts; example: 10 seconds of invincibility plus a 30 second delay
     * gives 40.
     */
    private int secondsToStart;
    private int risingSeconds;
    private int nextRiseIn;
    private int currentInterval;
    private boolean atTop;
    private int topDamageIn;

    RisingFloor(Plugin plugin, Game game, Settings.Sandstone cfg, World world,
                Region region, int startY, int maxY, int invincibilitySeconds) {
        this.plugin = plugin;
        this.game = game;
        this.cfg = cfg;
        this.world = world;
        this.region = region;
        this.startY = startY;
        this.maxY = maxY;
        this.blockData = cfg.block().createBlockData();
        // startY - 1 so the first orderLayer call orders exactly startY.
        this.targetLevel = startY - 1;
        this.filledLevel = startY - 1;
        this.secondsToStart = invincibilitySeconds + cfg.startDelay();
    }

    void begin() {
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        // Keep our chunks loaded while the floor fills, so it keeps progressing
        // when nobody is nearby. Released in stop().
        int minCx = region.min().x() >> 4, maxCx = region.max().x() >> 4;
        int minCz = region.min().z() >> 4, maxCz = region.max().z() >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                world.getChunkAtAsync(cx, cz).thenAccept(chunk -> {
                    if (task != null) { // stop() may have won the race
                        chunk.addPluginChunkTicket(plugin);
                    }
                });
            }
        }
    }

    void stop() {
        if (task != null) {
            task.cancel();
            task = null;
            world.removePluginChunkTickets(plugin);
        }
    }

    // ---------------------------------------------------------------- timeline

    /** Whole-second tick: countdown, intervals, acceleration, top damage. */
    void secondTick() {
        if (!rising) {
            // Decrement first, so a value of 40 starts the rise on the 40th call.
            if (--secondsToStart <= 0) {
                rising = true;
                risingSeconds = 0;
                currentInterval = cfg.intervalAt(0);
                nextRiseIn = currentInterval;
                game.broadcast("sandstone.started");
                orderLayer(); // The first layer appears with the signal.
            }
            return;
        }

        if (atTop) {
            // Example: an interval of 5 damages on every fifth call after the top was reached.
            if (--topDamageIn <= 0) {
                topDamageIn = cfg.topDamageInterval();
                damageEveryone();
            }
            return;
        }

        risingSeconds++;
        // Example: with nextRiseIn set to 5, the fifth following call brings it to 0 and orders
        // the next layer.
        if (--nextRiseIn > 0) {
            return;
        }
        orderLayer();
        // Once the top is reached the interval bookkeeping stops; the top-damage branch above
        // takes over.
        if (atTop) {
            return;
        }

        // A lower interval is an acceleration: announce it.
        int interval = cfg.intervalAt(risingSeconds);
        // The interval is looked up again after every rise from the seconds spent rising; only a
        // shorter interval is announced, a longer one is applied silently.
        if (interval < currentInterval) {
            game.broadcast("sandstone.faster", Messages.ph("seconds", interval));
        }
        currentInterval = interval;
        nextRiseIn = interval;
    }

    private void orderLayer() {
        if (targetLevel >= maxY) {
            return;
        }
        targetLevel++;
        game.sound("sandstone-rise");
        // Example: startY 60 and maxY 64 give layers 60 to 64, and the fifth order sets atTop.
        if (targetLevel >= maxY) {
            // Top reached: stop rising, start the periodic damage.
            atTop = true;
            topDamageIn = cfg.topDamageInterval();
            game.broadcast("sandstone.top-reached");
        }
    }

    private void damageEveryone() {
        // Environmental damage without an attacker.
        DamageSource source = DamageSource.builder(DamageType.OUTSIDE_BORDER).build();
        for (Player p : game.alivePlayers()) {
            // Checked before each hit because a death from an earlier hit can end the match.
            if (game.phase() != GamePhase.MATCH) {
                return; // a death ended the match
            }
            p.damage(cfg.topDamage(), source);
        }
    }

    // ---------------------------------------------------------------- status

    /** Next-change text for the scoreboard. */
    Component scoreboardStatus(Messages messages) {
        if (!rising) {
            return messages.get("scoreboard.sandstone-waiting",
                    Messages.ph("seconds", secondsToStart));
        }
        if (atTop) {
            return messages.get("scoreboard.sandstone-top");
        }
        // y is the ordered layer, which the fill may not have finished placing yet.
        return messages.get("scoreboard.sandstone-rising",
                Messages.ph("y", targetLevel), Messages.ph("seconds", nextRiseIn));
    }

    /** The same status, for the action bar. */
    Component status(Messages messages) {
        if (!rising) {
            return messages.get("sandstone.action-bar-waiting",
                    Messages.ph("seconds", secondsToStart));
        }
        if (atTop) {
            return messages.get("sandstone.action-bar-top",
                    Messages.ph("seconds", topDamageIn));
        }
        return messages.get("sandstone.action-bar-rising",
                Messages.ph("y", targetLevel), Messages.ph("seconds", nextRiseIn));
    }

    // ---------------------------------------------------------------- blocks

    private void tick() {
        // Filling continues in every phase; killing needs both the rise to have started and a
        // running match.
        fill();
        // Only kill while the match runs.
        if (rising && game.phase() == GamePhase.MATCH) {
            killTouching();
        }
    }

    /**
     * Fill toward {@link #targetLevel} within the per-tick block budget, so a
     * large layer is spread over several ticks.
     */
    private void fill() {
        int sizeX = region.sizeX();
        // Example: a 20 by 30 region has 600 blocks per layer, so a budget of 100 covers one layer
        // in 6 ticks.
        int perLayer = sizeX * region.sizeZ();
        int budget = cfg.blocksPerTick();

        while (budget > 0 && filledLevel < targetLevel) {
            int y = filledLevel + 1;
            // fillCursor is 0 only before the first block of a layer is handled, so containers are
            // emptied once per layer even when its fill spans several ticks.
            if (fillCursor == 0 && cfg.replaceAll()) {
                emptyContainers(y); // once per layer, as it is about to be covered
            }

            while (budget > 0 && fillCursor < perLayer) {
                // Example: sizeX 20 and cursor 45 give x = min + 5 and z = min + 2.
                int x = region.min().x() + fillCursor % sizeX;
                int z = region.min().z() + fillCursor / sizeX;
                Block block = world.getBlockAt(x, y, z);

                // Skip blocks that already are the floor material.
                if (block.getType() != blockData.getMaterial()
                        && (cfg.replaceAll() || block.isReplaceable())) {
                    block.setBlockData(blockData, false); // no physics updates
                }
                fillCursor++;
                budget--;
            }

            // A finished layer moves filledLevel up and resets the cursor; leftover budget carries
            // on into the next layer.
            if (fillCursor >= perLayer) {
                filledLevel = y;
                fillCursor = 0;
            }
        }
    }

    /** Clear containers on the layer that is about to be covered. */
    private void emptyContainers(int y) {
        for (int cx = region.min().x() >> 4; cx <= region.max().x() >> 4; cx++) {
            for (int cz = region.min().z() >> 4; cz <= region.max().z() >> 4; cz++) {
                Chunk chunk = world.getChunkAt(cx, cz);
                for (BlockState state : chunk.getTileEntities(
                        b -> b.getY() == y && region.contains(b.getX(), y, b.getZ()), false)) {
                    if (state instanceof Chest chest) {
                        chest.getBlockInventory().clear(); // only this chest block's inventory
                    } else if (state instanceof BlockInventoryHolder holder) {
                        holder.getInventory().clear();
                    }
                }
            }
        }
    }

    private void killTouching() {
        for (Player p : game.alivePlayers()) {
            if (game.phase() != GamePhase.MATCH) {
                return; // someone's elimination ended the match mid-loop
            }
            if (isTouching(p)) {
                game.killBySandstone(p);
            }
        }
    }

    private boolean isTouching(Player p) {
        Location loc = p.getLocation();
        if (loc.getWorld() != world) {
            return false;
        }
        // Outside the region's horizontal bounds.
        if (loc.getX() < region.min().x() || loc.getX() >= region.max().x() + 1
                || loc.getZ() < region.min().z() || loc.getZ() >= region.max().z() + 1) {
            return false;
        }

        int feetY = loc.getBlockY();

        // Feet within the completely filled layers.
        if (feetY >= startY && feetY <= filledLevel) {
            return true;
        }

        // Feet inside a floor block on an ordered layer.
        Block feet = loc.getBlock();
        // On a layer still being filled, only an actually placed block counts.
        if (feetY <= targetLevel && feet.getType() == blockData.getMaterial()) {
            return true;
        }

        // Standing directly on a floor block.
        Block below = feet.getRelative(BlockFace.DOWN);
        // Requires the feet to sit within 0.01 of the block top; example: y 65.0 above a floor
        // block at 64 counts, y 65.5 during a jump does not.
        return below.getY() <= targetLevel
                && below.getType() == blockData.getMaterial()
                && loc.getY() - feetY < 0.01;
    }

    // ---------------------------------------------------------------- queries

    /** Whether the block is floor material within the layers ordered so far. */
    boolean isFloorBlock(Block block) {
        // Limited to layers from startY through targetLevel, so the same material outside that
        // range is not treated as floor.
        return block.getY() <= targetLevel && block.getY() >= startY
                && block.getType() == blockData.getMaterial();
    }

    /** Whether the block lies at or below the completely filled layers. */
    boolean isBelowSurface(Block block) {
        // No lower bound: every block at or below the last fully placed layer counts.
        return block.getY() <= filledLevel;
    }
}
