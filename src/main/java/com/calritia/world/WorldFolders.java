/*
 * Resolves the root folder of a world on disk, using World#getWorldPath when the running server
 * has it and getWorldFolder otherwise. The method handle is looked up once when the class loads,
 * and null means the fallback. dimensionLayout reports which case applies, and TemplateService
 * uses it to choose its folder check.
 */
package com.calritia.world;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Path;

import org.bukkit.World;

/**
 * The single owner of "where does a world live on disk".
 *
 * World#getWorldPath() is looked up reflectively and used when the server provides it;
 * otherwise the world folder from World#getWorldFolder() is used.
 */
public final class WorldFolders {

    private static final MethodHandle GET_WORLD_PATH = findGetWorldPath();

    private WorldFolders() {
    }

    public static boolean dimensionLayout() {
        return GET_WORLD_PATH != null;
    }

    /**
     * The root folder of the world on disk.
     */
    public static Path path(World world) {
        if (GET_WORLD_PATH != null) {
            try {
                // invokeExact needs the exact call type, a World argument and a Path result, hence
                // the cast; any throwable is rethrown unchecked.
                return (Path) GET_WORLD_PATH.invokeExact(world);
            } catch (Throwable t) {
                throw new IllegalStateException("World#getWorldPath failed", t);
            }
        }
        return world.getWorldFolder().toPath();
    }

    private static MethodHandle findGetWorldPath() {
        try {
            // publicLookup sees only public methods, so a method that is missing or not reachable
            // gives null and selects the fallback.
            return MethodHandles.publicLookup().findVirtual(
                    World.class, "getWorldPath", MethodType.methodType(Path.class));
        } catch (NoSuchMethodException | IllegalAccessException e) {
            return null;
        }
    }
}
