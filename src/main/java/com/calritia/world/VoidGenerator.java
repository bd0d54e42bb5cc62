/*
 * The chunk generator for arena worlds: every vanilla generation step is turned off, so chunks
 * come out as empty air with no mobs or structures. Players spawn on top of the single bedrock
 * block that WorldService places at (0, 64, 0).
 */
package com.calritia.world;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;

/** Generates empty worlds with a fixed spawn on the bedrock block at (0, 64, 0). */
public final class VoidGenerator extends ChunkGenerator {

    /** No terrain shape. */
    @Override
    public boolean shouldGenerateNoise() {
        return false;
    }

    /** No grass, sand or other surface layer. */
    @Override
    public boolean shouldGenerateSurface() {
        return false;
    }

    /** No caves. */
    @Override
    public boolean shouldGenerateCaves() {
        return false;
    }

    /** No trees, ores or other decorations. */
    @Override
    public boolean shouldGenerateDecorations() {
        return false;
    }

    /** No mobs at generation time. */
    @Override
    public boolean shouldGenerateMobs() {
        return false;
    }

    /** No villages, temples or other structures. */
    @Override
    public boolean shouldGenerateStructures() {
        return false;
    }

    /** The centre of the top of the bedrock block at (0, 64, 0). */
    @Override
    public Location getFixedSpawnLocation(World world, Random random) {
        return new Location(world, 0.5, 65, 0.5, 0f, 0f);
    }
}
