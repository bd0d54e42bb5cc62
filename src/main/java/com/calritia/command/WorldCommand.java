/*
 * Handles /sr world, reading the action word from args[0] and the world name from args[1], because
 * the dispatcher passes everything after world. Creation and teleport check both WorldService,
 * which holds the set of managed worlds, and Bukkit, which knows the loaded ones. Listing pairs
 * each managed world with the arena ArenaManager ties to it, and completion draws on the same two
 * sources.
 */
package com.calritia.command;

import com.calritia.arena.ArenaManager;
import com.calritia.message.Messages;
import com.calritia.world.WorldService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /sr world} subcommands: create, tp, list. */
public final class WorldCommand {
    private final Messages messages;
    private final WorldService worlds;
    private final ArenaManager arenas;

    public WorldCommand(Messages messages, WorldService worlds, ArenaManager arenas) {
        this.messages = messages;
        this.worlds = worlds;
        this.arenas = arenas;
    }

    /**
     * A missing or unknown action word prints one usage line covering all three actions.
     */
    public void handle(CommandSender sender, String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> create(sender, args);
            case "tp" -> teleport(sender, args);
            case "list" -> list(sender);
            default -> messages.send(sender, "usage", Messages.ph("usage", "/sr world create|tp|list"));
        }
    }

    private void create(CommandSender sender, String[] args) {
        if (args.length < 2) {
            messages.send(sender, "usage", Messages.ph("usage", "/sr world create <name>"));
            return;
        }
        // Lowercased before validation, the clash check and creation, so /sr world create Desert
        // makes desert.
        String name = args[1].toLowerCase(Locale.ROOT);
        if (!WorldService.isValidName(name)) {
            messages.send(sender, "world.invalid-name");
            return;
        }
        // Names of loaded or already managed worlds are off-limits.
        if (Bukkit.getWorld(name) != null || worlds.isManaged(name)) {
            messages.send(sender, "world.exists", Messages.ph("world", name));
            return;
        }
        // A null world from WorldService is reported as a failure; on success a player sender is
        // moved to its spawn, while console only gets the message.
        World world = worlds.create(name);
        if (world == null) {
            messages.send(sender, "world.create-failed", Messages.ph("world", name));
            return;
        }
        messages.send(sender, "world.created", Messages.ph("world", name));
        if (sender instanceof Player player) {
            player.teleportAsync(world.getSpawnLocation());
        }
    }

    private void teleport(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "usage", Messages.ph("usage", "/sr world tp <name>"));
            return;
        }
        // Loaded worlds are looked up by the name as typed, while the managed check and loading
        // use the lowercased name.
        World world = Bukkit.getWorld(args[1]);
        String name = args[1].toLowerCase(Locale.ROOT);
        if (world == null) {
            // Only managed worlds are loaded on demand, never arbitrary folders.
            if (!worlds.isManaged(name)) {
                messages.send(sender, "world.not-found", Messages.ph("world", args[1]));
                return;
            }
            world = worlds.load(name);
        }
        // Covers a managed world that still fails to load, reported with the create-failed key.
        if (world == null) {
            messages.send(sender, "world.create-failed", Messages.ph("world", name));
            return;
        }
        // Paper's teleportAsync returns without waiting for the move to finish.
        player.teleportAsync(world.getSpawnLocation());
    }

    private void list(CommandSender sender) {
        // An empty managed set prints only the empty message, with no header.
        if (worlds.managedNames().isEmpty()) {
            messages.send(sender, "world.list-empty");
            return;
        }
        messages.send(sender, "world.list-header");
        for (String name : worlds.managedNames()) {
            // Each entry's status is a rendered component: the owning arena's name when
            // ArenaManager finds one for the world, otherwise the free label.
            Component status = arenas.byWorld(name)
                    .map(a -> messages.get("world.status-arena", Messages.ph("arena", a.name())))
                    .orElseGet(() -> messages.get("world.status-free"));
            messages.send(sender, "world.list-entry", Messages.ph("world", name),
                    Placeholder.component("status", status));
        }
    }

    /**
     * Completes the action word first; for tp the second word offers managed and loaded world
     * names together, with the set dropping duplicates and keeping managed names first.
     */
    public List<String> suggest(String[] args) {
        if (args.length <= 1) {
            return CalriTiaCommand.filter(List.of("create", "tp", "list"), args.length == 0 ? "" : args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("tp")) {
            Set<String> names = new LinkedHashSet<>(worlds.managedNames());
            Bukkit.getWorlds().forEach(w -> names.add(w.getName())); // managed + currently loaded
            return CalriTiaCommand.filter(names, args[1]);
        }
        return List.of();
    }
}
