/*
 * Holds the editable setup of one arena and checks whether it is ready to host a match. Setters
 * only store values; problems() later compares them with each other, for example spawn points
 * against the region and world, and the sandstone range against the region's height. Chest
 * positions and their tier overrides are kept consistent: replacing the chest list drops overrides
 * for chests that are gone.
 */
package com.calritia.arena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** A CalriTia arena: its world, region, spawns, lobby and spectator points, sandstone range and chests. */
public final class Arena {

    /** One reason an arena is not ready to host a match. */
    public record Problem(String messageKey, TagResolver placeholders) {
    }

    private final String name;
    private final String worldName;
    private Region region;
    /**
     * Order matters: removeSpawn uses these indexes, and problems() reports them starting from 1.
     */
    private final List<StoredLocation> spawns = new ArrayList<>();
    private StoredLocation lobby;
    private StoredLocation spectator;
    /**
     * Only setSandstone assigns these fields, so they are either both null (unset) or both set.
     */
    private Integer sandstoneStartY;
    private Integer sandstoneMaxY;
    private final List<BlockPos> chests = new ArrayList<>();
    // Only chests set to something besides "normal"; everything else defaults to it.
    private final Map<BlockPos, String> chestTiers = new HashMap<>();

    public Arena(String name, String worldName) {
        this.name = name;
        this.worldName = worldName;
    }

    /** Every reason this arena cannot host a match yet; empty when it is ready. */
    public List<Problem> problems(int minPlayers, boolean hasTemplate) {
        // Checks never return early, so every problem found is reported at once.
        List<Problem> out = new ArrayList<>();
        if (!hasTemplate) {
            out.add(new Problem("problem.no-template", TagResolver.empty()));
        }
        if (region == null) {
            out.add(new Problem("problem.no-region", TagResolver.empty()));
        }
        // With 3 spawns and a minimum of 4, the message gets count=3 and min=4.
        if (spawns.size() < minPlayers) {
            out.add(new Problem("problem.too-few-spawns", TagResolver.resolver(
                    Placeholder.unparsed("count", String.valueOf(spawns.size())),
                    Placeholder.unparsed("min", String.valueOf(minPlayers)))));
        }
        for (int i = 0; i < spawns.size(); i++) {
            StoredLocation s = spawns.get(i);
            // The world is compared by name, case-sensitively. The region test is skipped when
            // there is no region, which is already reported above.
            if (!s.world().equals(worldName)
                    || (region != null && !region.contains(s.x(), s.y(), s.z()))) {
                out.add(new Problem("problem.spawn-outside",
                        Placeholder.unparsed("index", String.valueOf(i + 1))));
            }
        }
        if (lobby == null) {
            out.add(new Problem("problem.no-lobby", TagResolver.empty()));
        }
        if (spectator == null) {
            out.add(new Problem("problem.no-spectator", TagResolver.empty()));
        } else if (!spectator.world().equals(worldName)) {
            out.add(new Problem("problem.spectator-wrong-world", TagResolver.empty()));
        }
        // With a region spanning y 60 to 120, a start of 55 or a max of 125 is reported. Whether
        // start is at most max is not checked.
        if (sandstoneStartY == null || sandstoneMaxY == null) {
            out.add(new Problem("problem.no-sandstone", TagResolver.empty()));
        } else if (region != null
                && (sandstoneStartY < region.min().y() || sandstoneMaxY > region.max().y())) {
            out.add(new Problem("problem.sandstone-outside", TagResolver.empty()));
        }
        return out;
    }

    public String name() {
        return name;
    }

    public String worldName() {
        return worldName;
    }

    public Region region() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public List<StoredLocation> spawns() {
        // A read-only view that follows later changes; changes go through addSpawn and
        // removeSpawn.
        return Collections.unmodifiableList(spawns);
    }

    public void addSpawn(StoredLocation loc) {
        spawns.add(loc);
    }

    /** Removes the spawn at the given index, returning what was removed. */
    public StoredLocation removeSpawn(int index) {
        // An index outside 0 to size-1 throws IndexOutOfBoundsException from List.remove.
        return spawns.remove(index);
    }

    public StoredLocation lobby() {
        return lobby;
    }

    public void setLobby(StoredLocation lobby) {
        this.lobby = lobby;
    }

    public StoredLocation spectator() {
        return spectator;
    }

    public void setSpectator(StoredLocation spectator) {
        this.spectator = spectator;
    }

    public Integer sandstoneStartY() {
        return sandstoneStartY;
    }

    public Integer sandstoneMaxY() {
        return sandstoneMaxY;
    }

    public void setSandstone(int startY, int maxY) {
        this.sandstoneStartY = startY;
        this.sandstoneMaxY = maxY;
    }

    public List<BlockPos> chests() {
        return Collections.unmodifiableList(chests);
    }

    public void setChests(List<BlockPos> found) {
        chests.clear();
        chests.addAll(found);
        // Overrides for positions missing from the new list are dropped. Duplicate positions in
        // the list are kept.
        chestTiers.keySet().retainAll(found);
    }

    /** The tier a chest rolls from; unset chests are normal. */
    public String chestTier(BlockPos pos) {
        return chestTiers.getOrDefault(pos, "normal");
    }

    /** Sets one chest's tier, adding unknown chests; "normal" clears the override. */
    public void setChestTier(BlockPos pos, String tier) {
        if (!chests.contains(pos)) {
            chests.add(pos);
        }
        // The match is case-sensitive; the loader lowercases tiers before calling this.
        if (tier.equals("normal")) {
            chestTiers.remove(pos);
        } else {
            chestTiers.put(pos, tier);
        }
    }

    public Map<BlockPos, String> customChestTiers() {
        return Collections.unmodifiableMap(chestTiers);
    }

    /** Chest count per tier, ordered by tier name. */
    public Map<String, Integer> tierCounts() {
        // A TreeMap orders the keys. For example, three chests with one set to "rare" give
        // {normal=2, rare=1}. A position listed twice is counted twice.
        Map<String, Integer> counts = new TreeMap<>();
        for (BlockPos pos : chests) {
            counts.merge(chestTier(pos), 1, Integer::sum);
        }
        return counts;
    }
}
