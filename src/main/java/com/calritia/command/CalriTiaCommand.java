/*
 * Serves as the single Paper BasicCommand for /sr, routing by its lowercased first word to
 * built-in actions or to PlayCommand, ArenaCommand and WorldCommand, which receive only the
 * remaining arguments. One permission check runs before dispatch: words in the player list need
 * the play permission, and every other word, known or not, needs admin. Tab completion follows the
 * same split, listing the subcommand words the sender may use and then handing later words to the
 * matching handler's suggest method. The shared filter does case-insensitive prefix matching for
 * all of them.
 */
package com.calritia.command;

import com.calritia.message.Messages;
import com.calritia.setup.SelectionWand;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /sr} command tree via Paper's {@link BasicCommand}.
 * Player-facing subcommands need {@code calritia.play}, all others {@code calritia.admin}.
 */
public final class CalriTiaCommand implements BasicCommand {

    /**
     * Checked here and by PlayCommand for admin-only extras such as joining another player or
     * creating and editing kits.
     */
    static final String ADMIN = "calritia.admin";
    /** Permission for the player-facing side of the tree. */
    static final String PLAY = "calritia.play";

    /** Subcommands gated by {@link #PLAY}; everything else in the tree needs {@link #ADMIN}. */
    private static final List<String> PLAYER_SUBS = List.of("help", "join", "leave", "lobby", "kit");
    /**
     * Offered in completions after the player words, in this order.
     */
    private static final List<String> ADMIN_SUBS =
            List.of("wand", "arena", "world", "forcestart", "stop", "setmainlobby", "reload");
    /** These subcommands take an arena name as their first argument. */
    private static final Set<String> NEEDS_ARENA = Set.of("join", "forcestart", "stop");

    private final Messages messages;
    private final SelectionWand wand;
    private final ArenaCommand arenaCommand;
    private final WorldCommand worldCommand;
    private final PlayCommand playCommand;
    /**
     * Run by /sr reload; true picks the done message, false the busy one.
     */
    private final BooleanSupplier reload;

    public CalriTiaCommand(Messages messages, SelectionWand wand, ArenaCommand arenaCommand,
                           WorldCommand worldCommand, PlayCommand playCommand, BooleanSupplier reload) {
        this.messages = messages;
        this.wand = wand;
        this.arenaCommand = arenaCommand;
        this.worldCommand = worldCommand;
        this.playCommand = playCommand;
        this.reload = reload;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // No arguments behaves as help, and rest then stays the empty array; otherwise rest drops
        // the subcommand word, so /sr join desert passes [desert].
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);

        // Gate by tree half: player-facing subcommands need calritia.play, admin ones calritia.admin.
        String permission = PLAYER_SUBS.contains(sub) ? PLAY : ADMIN;
        if (!sender.hasPermission(permission)) {
            messages.send(sender, "no-permission");
            return;
        }

        switch (sub) {
            case "help" -> {
                messages.send(sender, "help");
                // Admin help is an extra block sent after the player help.
                if (sender.hasPermission(ADMIN)) {
                    messages.send(sender, "help-admin");
                }
            }
            case "join" -> playCommand.join(sender, rest);
            case "leave" -> playCommand.leave(sender);
            case "kit" -> playCommand.kit(sender, rest);
            case "lobby" -> playCommand.lobby(sender);
            case "forcestart" -> playCommand.forceStart(sender, rest);
            case "stop" -> playCommand.stop(sender, rest);
            case "wand" -> {
                if (sender instanceof Player player) {
                    // Each use adds a new item from SelectionWand to the player's inventory.
                    player.getInventory().addItem(wand.createItem());
                    messages.send(player, "wand.given");
                } else {
                    messages.send(sender, "players-only");
                }
            }
            case "setmainlobby" -> playCommand.setMainLobby(sender);
            case "reload" -> messages.send(sender, reload.getAsBoolean() ? "reload.done" : "reload.busy");
            case "arena" -> arenaCommand.handle(sender, rest);
            case "world" -> worldCommand.handle(sender, rest);
            default -> messages.send(sender, "unknown-command");
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        boolean admin = sender.hasPermission(ADMIN);

        // Tree word completion, filtered by permission.
        if (args.length <= 1) {
            List<String> options = new ArrayList<>();
            if (sender.hasPermission(PLAY)) {
                options.addAll(PLAYER_SUBS);
            }
            if (admin) {
                options.addAll(ADMIN_SUBS);
            }
            return filter(options, args.length == 0 ? "" : args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        // For arena-taking words, the first later argument completes arena names, and for join
        // only, admins get online player names for the second.
        if (NEEDS_ARENA.contains(sub)) {
            if (rest.length == 1) {
                return playCommand.suggestArena(rest[0]);
            }
            if (rest.length == 2 && sub.equals("join") && admin) {
                return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), rest[1]);
            }
            return List.of();
        }
        // Kit completion runs before the admin gate because suggestKit filters out the admin words
        // itself.
        if (sub.equals("kit")) {
            return playCommand.suggestKit(sender, rest);
        }
        if (!admin) {
            return List.of();
        }
        return switch (sub) {
            case "arena" -> arenaCommand.suggest(rest);
            case "world" -> worldCommand.suggest(rest);
            default -> List.of();
        };
    }

    /**
     * Keeps options whose lowercased form starts with the lowercased typed text, in their original
     * case and order; typed LE over join and Leave yields Leave, and empty text keeps every
     * option.
     */
    static List<String> filter(Collection<String> options, String typed) {
        String lower = typed.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }
}
