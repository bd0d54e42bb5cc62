// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

/** The stand-in server's whole state: worlds, players, plugins, commands, time, and what it prints. */
public class Server {

    private final File container;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, BasicCommand> commands = new LinkedHashMap<>();

    public Server(File container, PrintStream out) {
        this.container = container;
        this.out = out;
        container.mkdirs();
        Bukkit.setServer(this);
        World world = new WorldCreator("world").createWorld();
        world.getBlockAt(0, 63, 0).setType(Material.GRASS_BLOCK);
    }

    /** Prints one line of what the server shows. */
    public void print(String line) {
        out.println(line);
        out.flush();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public File getWorldContainer() {
        return container;
    }

    public Map<String, World> worlds() {
        return worlds;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public boolean unloadWorld(World world, boolean save) {
        if (world == null || world == getWorlds().getFirst() || !world.getPlayers().isEmpty()) {
            return false;
        }
        if (save) {
            world.save();
        }
        worlds.remove(world.getName());
        return true;
    }

    public Map<UUID, Player> players() {
        return players;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        // Compares names case-sensitively, so "Steve" does not find a player named "steve",
        // whereas Bukkit's getPlayerExact ignores case.
        return players.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public void registerCommand(String label, List<String> aliases, BasicCommand command) {
        commands.put(label, command);
        aliases.forEach(alias -> commands.put(alias, command));
    }

    /** Runs a command line without its slash; false when no such command is registered. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        BasicCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(net.kyori.adventure.text.Component.text("Unknown command: /" + line));
            return false;
        }
        String[] args = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).split(" ") : new String[0];
        command.execute(new CommandSourceStack(sender), args);
        return true;
    }

    /** The suggestions for a partial command line without its slash. */
    public Collection<String> suggest(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        BasicCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length == 1) {
            return commands.keySet().stream().filter(label -> label.startsWith(words[0])).toList();
        }
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        return command.suggest(new CommandSourceStack(sender), args);
    }
}
