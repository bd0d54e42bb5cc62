/*
 * Carries out the player-facing and game-control branches of the /sr tree, receiving only the
 * arguments after the subcommand word once CalriTiaCommand has checked the sender's permission.
 * Each handler checks the sender type and any extra arguments, reports failures through Messages
 * keys, and hands the real work to GameManager, KitService, the kit menu and editor, MainLobby or
 * ReturnDestination. The arena-taking admin actions share withArena for lookup and error
 * reporting. The suggest methods feed tab completion through the same prefix filter the dispatcher
 * uses.
 */
package com.calritia.command;

import com.calritia.arena.Arena;
import com.calritia.arena.ArenaManager;
import com.calritia.game.GameManager;
import com.calritia.kit.Kit;
import com.calritia.kit.KitListener;
import com.calritia.kit.KitService;
import com.calritia.kit.Kits;
import com.calritia.kit.editor.KitEditor;
import com.calritia.lobby.MainLobby;
import com.calritia.lobby.ReturnDestination;
import com.calritia.message.Messages;
import com.calritia.world.WorldService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Player- and game-related subcommands: join, leave, forcestart, stop, kit, lobby, setmainlobby. */
public final class PlayCommand {
    /**
     * Collaborators are set once by the constructor and never reassigned; the class keeps no
     * per-player state of its own.
     */
    private final ArenaManager arenas;
    private final GameManager games;
    private final Messages messages;
    private final MainLobby lobby;
    private final ReturnDestination returnTo;
    private final WorldService worlds;
    private final KitService kits;
    private final KitListener kitMenu;
    private final KitEditor editor;

    public PlayCommand(Messages messages, ArenaManager arenas, GameManager games, MainLobby lobby,
                       ReturnDestination returnTo, WorldService worlds, KitService kits,
                       KitListener kitMenu, KitEditor editor) {
        this.messages = messages;
        this.arenas = arenas;
        this.games = games;
        this.lobby = lobby;
        this.returnTo = returnTo;
        this.worlds = worlds;
        this.kits = kits;
        this.kitMenu = kitMenu;
        this.editor = editor;
    }

    /**
     * No arguments joins any game, one names an arena, and a second names another player to send
     * in, which needs admin rights; for example console running /sr join desert Alex looks Alex up
     * by exact name and joins them to desert, while console with fewer arguments only gets the
     * usage line.
     */
    public void join(CommandSender sender, String[] args) {
        Player target;
        if (args.length >= 2) {
            if (!sender.hasPermission(CalriTiaCommand.ADMIN)) {
                messages.send(sender, "no-permission");
                return;
            }
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                messages.send(sender, "player-not-found", Messages.ph("player", args[1]));
                return;
            }
        } else if (sender instanceof Player p) {
            target = p;
        } else {
            messages.send(sender, "usage", Messages.ph("usage", "/sr join <arena> <player>"));
            return;
        }

        // Only a player sender can reach this with no arguments, so the target is the sender and
        // GameManager picks the game.
        if (args.length == 0) {
            games.joinAny(target);
            return;
        }
        // A missing arena is reported with its name as typed.
        Optional<Arena> arena = arenas.get(args[0]);
        if (arena.isEmpty()) {
            messages.send(sender, "arena.not-found", Messages.ph("arena", args[0]));
            return;
        }
        games.join(target, arena.get());
    }

    public void leave(CommandSender sender) {
        if (sender instanceof Player p) {
            games.leave(p);
        } else {
            messages.send(sender, "players-only");
        }
    }

    public void kit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            messages.send(sender, "players-only");
            return;
        }
        // Lowercased so EDIT and Create route the same way; with no arguments it is empty and
        // matches neither word.
        String first = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // These two words are checked before any kit id, so they always take the admin branch,
        // even for non-admins, who then get no-permission.
        if (first.equals("edit") || first.equals("create")) {
            kitAdmin(p, first, args);
            return;
        }
        // A bare /sr kit opens the selection menu without the canChooseKit check; naming a kit
        // does need it.
        if (args.length == 0) {
            kitMenu.openMenu(p);
            return;
        }
        if (!games.canChooseKit(p)) {
            messages.send(p, "kit.cant-now");
            return;
        }
        // The id goes on as typed; matching it to a kit is left to KitService.
        kits.choose(p, args[0]);
    }

    /** Admin kit shortcuts: {@code /sr kit create <id>} creates a kit, {@code /sr kit edit <id>} opens it in the editor. */
    private void kitAdmin(Player p, String sub, String[] args) {
        if (!p.hasPermission(CalriTiaCommand.ADMIN)) {
            messages.send(p, "no-permission");
            return;
        }
        // The usage text differs per word: edit asks for <kit>, create for <id>.
        if (args.length < 2) {
            messages.send(p, "usage", Messages.ph("usage", "/sr kit " + sub + (sub.equals("edit") ? " <kit>" : " <id>")));
            return;
        }
        // Ids are lowercased before validation and creation, so /sr kit create Desert makes and
        // opens kit desert.
        String id = args[1].toLowerCase(Locale.ROOT);
        if (sub.equals("create")) {
            if (!Kits.isValidId(id)) {
                messages.send(p, "editor.invalid-id");
                return;
            }
            // A false result from create is reported as an existing kit, and the editor is not
            // opened.
            if (!kits.kits().create(id)) {
                messages.send(p, "editor.exists", Messages.ph("kit_id", id));
                return;
            }
            messages.send(p, "editor.created", Messages.ph("kit_id", id));
        }
        // Reached after a successful create, or directly for edit, so both paths end in the
        // editor's main view for the id.
        editor.openMain(p, id);
    }

    /**
     * With one argument it offers enabled kit ids from all(), random when that option is enabled,
     * and the two admin words for admins; after edit it offers every id including disabled kits,
     * and anything else, such as the id after create, gets no suggestions.
     */
    public List<String> suggestKit(CommandSender sender, String[] args) {
        boolean admin = sender.hasPermission(CalriTiaCommand.ADMIN);
        if (args.length == 1) {
            List<String> ids = new ArrayList<>(kits.kits().all().stream().map(Kit::id).toList());
            if (kits.kits().random().enabled()) {
                ids.add("random");
            }
            if (admin) {
                ids.add("edit");
                ids.add("create");
            }
            return CalriTiaCommand.filter(ids, args[0]);
        }
        if (args.length == 2 && admin && args[0].equalsIgnoreCase("edit")) {
            return CalriTiaCommand.filter(
                    kits.kits().allIncludingDisabled().stream().map(Kit::id).toList(), args[1]);
        }
        return List.of();
    }

    /**
     * Inside a game, leaving goes through GameManager and no teleport message is sent here;
     * otherwise the player is sent through ReturnDestination and told so.
     */
    public void lobby(CommandSender sender) {
        if (sender instanceof Player p) {
            if (games.gameOf(p).isPresent()) {
                games.leave(p);
            } else {
                returnTo.send(p, false);
                messages.send(p, "lobby.teleported");
            }
        } else {
            messages.send(sender, "players-only");
        }
    }

    /** Persist the player's current location as the main lobby; refused inside managed worlds. */
    public void setMainLobby(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            messages.send(sender, "players-only");
            return;
        }
        // The check is by world name against WorldService's managed set.
        if (worlds.isManaged(p.getWorld().getName())) {
            messages.send(p, "lobby.not-in-arena-world");
            return;
        }
        lobby.set(p.getLocation());
        messages.send(p, "lobby.set");
    }

    /** Admin: force-start an arena's round. */
    public void forceStart(CommandSender sender, String[] args) {
        // GameManager's boolean result only picks between the success and failure message keys.
        withArena(sender, args, "/sr forcestart <arena>", arena -> {
            boolean ok = games.forceStart(arena);
            messages.send(sender, ok ? "game.forcestarted" : "game.forcestart-failed",
                    Messages.ph("arena", arena.name()));
        });
    }

    /** Admin: stop an arena's running game. */
    public void stop(CommandSender sender, String[] args) {
        withArena(sender, args, "/sr stop <arena>", arena -> {
            boolean ok = games.stop(arena);
            messages.send(sender, ok ? "game.stop-done" : "game.stop-nothing",
                    Messages.ph("arena", arena.name()));
        });
    }

    /** Resolve the first arg to an arena (reporting failures), then hand it to the action. */
    private void withArena(CommandSender sender, String[] args, String usage, Consumer<Arena> action) {
        // args[0] here is the first word after the subcommand, for example desert in /sr stop
        // desert.
        if (args.length < 1) {
            messages.send(sender, "usage", Messages.ph("usage", usage));
            return;
        }
        Optional<Arena> arena = arenas.get(args[0]);
        if (arena.isEmpty()) {
            messages.send(sender, "arena.not-found", Messages.ph("arena", args[0]));
            return;
        }
        action.accept(arena.get());
    }

    /**
     * Offers arena names that start with the typed text, ignoring case.
     */
    public List<String> suggestArena(String typed) {
        return CalriTiaCommand.filter(arenas.all().stream().map(Arena::name).toList(), typed);
    }
}
