/*
 * Copies an arena's world folder into templates/<arena name> and copies it back to reset the
 * arena. Both operations load the world, refuse paths that isSafe rejects, teleport the players in
 * it to the main lobby and unload it before touching files. The disk work runs on an async task,
 * then a main-thread task reloads the world through WorldService and reports the outcome. The done
 * callback is called once on every path, either straight away or later from that main-thread task.
 */
package com.calritia.world;

import com.calritia.arena.Arena;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Saves/resets arena worlds by copying them to disk while they are UNLOADED.
 *
 * Both save and reset unload the world first because you cannot safely copy files that are
 * being written to.
 */
public final class TemplateService {

    private final Plugin plugin;
    private final WorldService worlds;
    private final File templateDir;
    /**
     * Called once per teleported player, so it yields the lobby location as it is at that moment.
     */
    private final Supplier<Location> mainLobby;

    public TemplateService(Plugin plugin, WorldService worlds, Supplier<Location> mainLobby) {
        this.plugin = plugin;
        this.worlds = worlds;
        this.templateDir = new File(plugin.getDataFolder(), "templates");
        this.mainLobby = mainLobby;
    }

    public boolean hasTemplate(Arena arena) {
        // Only a directory counts, so a leftover "<name>.tmp" sibling is not taken for a template.
        return Files.isDirectory(templatePath(arena));
    }

    /** Copies the current world state over the template. Callback runs on the main thread. */
    public void saveTemplate(Arena arena, Consumer<Boolean> done) {
        // WorldService.load returns the loaded world or creates it, and gives null only when
        // creation fails.
        World world = worlds.load(arena.worldName());
        if (world == null) {
            done.accept(false);
            return;
        }
        Path source = WorldFolders.path(world);
        if (!isSafe(source)) {
            plugin.getLogger().severe("Refusing to copy " + source + ": it looks like the main world.");
            done.accept(false);
            return;
        }

        // Remembers where each player stood so they can be put back after the world is reloaded.
        Map<Player, Location> returnTo = new HashMap<>();
        for (Player p : world.getPlayers()) {
            returnTo.put(p, p.getLocation());
            p.teleport(mainLobby.get());
        }
        // Saving on unload writes the world's state to disk before the copy; a false return means
        // nothing was copied.
        if (!Bukkit.unloadWorld(world, true)) {
            plugin.getLogger().severe("Could not unload world " + arena.worldName() + " to save its template.");
            returnTo.forEach(Player::teleportAsync);
            done.accept(false);
            return;
        }

        Path target = templatePath(arena);
        // The copy goes into "<name>.tmp" first, so the old template is deleted only after the new
        // copy is complete.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean ok;
            try {
                // Clears a temp folder left over from an earlier failed run so the copy starts
                // from empty.
                deleteDir(tmp);
                copyDir(source, tmp);
                deleteDir(target);
                // Files.move without options fails if the target exists, which is why the target
                // is deleted just before.
                Files.move(tmp, target);
                ok = true;
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save template for " + arena.name() + ": " + e);
                ok = false;
            }
            boolean result = ok;
            // Reloading and teleporting go back to the main thread because they use the Bukkit
            // world API.
            Bukkit.getScheduler().runTask(plugin, () -> {
                World reloaded = worlds.load(arena.worldName());
                if (reloaded != null) {
                    returnTo.forEach((player, loc) -> {
                        if (player.isOnline()) {
                            // A fresh Location is built on the reloaded World because the saved
                            // locations point at the unloaded one; position and facing are kept,
                            // and players who left are skipped.
                            player.teleportAsync(new Location(reloaded,
                                    loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch()));
                        }
                    });
                }
                // Success needs both the copy and the reload.
                done.accept(result && reloaded != null);
            });
        });
    }

    /** Restores the arena from its template. */
    public void reset(Arena arena, Consumer<Boolean> done) {
        // Checked before anything else, so no player is moved when there is no template to restore
        // from.
        if (!hasTemplate(arena)) {
            done.accept(false);
            return;
        }
        World world = worlds.load(arena.worldName());
        if (world == null) {
            done.accept(false);
            return;
        }
        Path worldPath = WorldFolders.path(world);
        if (!isSafe(worldPath)) {
            plugin.getLogger().severe("Refusing to reset " + worldPath + ": it looks like the main world.");
            done.accept(false);
            return;
        }

        // Whatever players remain get sent out.
        for (Player p : new ArrayList<>(world.getPlayers())) {
            p.teleport(mainLobby.get());
        }
        // Not saved, because its folder is about to be replaced by the template anyway.
        if (!Bukkit.unloadWorld(world, false)) {
            plugin.getLogger().severe("Could not unload world " + arena.worldName() + " for reset.");
            done.accept(false);
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean ok;
            try {
                // The template folder is only read here; the world folder is deleted and rebuilt
                // from it.
                deleteDir(worldPath);
                copyDir(templatePath(arena), worldPath);
                ok = true;
            } catch (IOException e) {
                plugin.getLogger().severe("Could not reset arena " + arena.name() + ": " + e);
                ok = false;
            }
            boolean result = ok;
            Bukkit.getScheduler().runTask(plugin, () -> {
                World reloaded = worlds.load(arena.worldName());
                done.accept(result && reloaded != null);
            });
        });
    }

    public void deleteTemplate(Arena arena) {
        Path path = templatePath(arena);
        // Fire-and-forget: the caller gets no result, and failures are only logged.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                deleteDir(path);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not delete template " + path + ": " + e);
            }
        });
    }

    private Path templatePath(Arena arena) {
        return templateDir.toPath().resolve(arena.name());
    }

    /**
     * Last line of defence against ever overwriting a world that this plugin does not manage.
     */
    private boolean isSafe(Path worldPath) {
        // Absolute and normalized so that different spellings of the same folder compare equal.
        Path p = worldPath.toAbsolutePath().normalize();
        for (World w : Bukkit.getWorlds()) {
            // Worlds this plugin manages are skipped, so they never block their own save or reset.
            if (worlds.isManaged(w.getName())) {
                continue;
            }
            Path other = WorldFolders.path(w).toAbsolutePath().normalize();
            // Rejects the folder of any other loaded world and any folder containing one. With p
            // at /srv and world at /srv/world, startsWith matches and the copy is refused.
            if (p.equals(other) || other.startsWith(p)) {
                return false;
            }
        }
        if (WorldFolders.dimensionLayout()) {
            // the folder must not contain a level.dat of its own
            return !Files.exists(p.resolve("level.dat"));
        }
        // flat layout: the world folder must be a direct child of the world container
        Path container = Bukkit.getWorldContainer().toPath().toAbsolutePath().normalize();
        // /srv/arena1 passes when the container is /srv, while /srv/x/arena1 is refused.
        return container.equals(p.getParent());
    }

    private static void copyDir(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path src : (Iterable<Path>) paths::iterator) {
                // session.lock files are skipped at any depth, both when saving a template and
                // when resetting.
                if (src.getFileName().toString().equals("session.lock")) {
                    continue;
                }
                // Files.walk visits a directory before its contents, so each parent exists before
                // its files are copied to the same relative place under the target.
                Path dst = to.resolve(from.relativize(src).toString());
                if (Files.isDirectory(src)) {
                    Files.createDirectories(dst);
                } else {
                    Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteDir(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // In reverse order a child such as /t/a/b comes before /t/a, so each directory is
            // already empty when it is deleted.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
