// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

/** Loads a world from its folder, or creates it. */
public class WorldCreator {

    private final String name;
    private ChunkGenerator generator;

    public WorldCreator(String name) {
        this.name = name;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public World createWorld() {
        World world = Bukkit.getWorld(name);
        if (world == null) {
            world = new World(name, new java.io.File(Bukkit.getWorldContainer(), name), generator);
            Bukkit.getServer().worlds().put(name, world);
        }
        return world;
    }
}
