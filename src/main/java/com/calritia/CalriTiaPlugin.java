/*
 * Builds and connects every service when the plugin is enabled: it loads the config and messages,
 * then creates the stores, managers, listeners, placeholder hook and the root command, all sharing
 * one DataWriter. Most parts get settings through a `() -> settings` supplier instead of a copy,
 * so the reload callback in the command can replace the field and every holder sees the new value
 * on its next call. Startup order matters: stores load before the GameManager that uses them, and
 * listeners are registered only after the games exist. On disable, the scoreboard, games and
 * writer are shut down in that order.
 */
package com.calritia;

import com.calritia.arena.ArenaManager;
import com.calritia.command.ArenaCommand;
import com.calritia.command.PlayCommand;
import com.calritia.command.CalriTiaCommand;
import com.calritia.command.WorldCommand;
import com.calritia.config.DefaultsUpdater;
import com.calritia.config.Settings;
import com.calritia.game.GameListener;
import com.calritia.game.GameManager;
import com.calritia.game.GameScoreboard;
import com.calritia.game.LeaveItem;
import com.calritia.hook.CalriTiaExpansion;
import com.calritia.kit.KitListener;
import com.calritia.kit.KitService;
import com.calritia.kit.Kits;
import com.calritia.kit.editor.KitEditor;
import com.calritia.lobby.MainLobby;
import com.calritia.lobby.ReturnDestination;
import com.calritia.loot.ChestFiller;
import com.calritia.loot.LootTables;
import com.calritia.message.Messages;
import com.calritia.player.SnapshotStore;
import com.calritia.setup.SelectionWand;
import com.calritia.storage.DataWriter;
import com.calritia.world.TemplateService;
import com.calritia.world.WorldService;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class CalriTiaPlugin extends JavaPlugin {

    private Settings settings;
    private GameManager games;
    private DataWriter dataWriter;
    private GameScoreboard scoreboard;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs before Settings.load, so settings are read from the config as it stands after this
        // update.
        new DefaultsUpdater(this).updateAll();
        settings = Settings.load(getConfig(), getLogger());

        Messages messages = new Messages(this);
        messages.load();

        // A single writer is passed to every store that persists data; onDisable shuts it down
        // only after games.shutdown().
        dataWriter = new DataWriter(getLogger());

        WorldService worldService = new WorldService(getDataFolder(), dataWriter, getLogger());
        worldService.loadAll();

        ArenaManager arenaManager = new ArenaManager(getDataFolder(), dataWriter, getLogger());
        arenaManager.loadAll();

        MainLobby mainLobby = new MainLobby(getDataFolder(), dataWriter);
        mainLobby.load();

        SnapshotStore snapshots = new SnapshotStore(getDataFolder(), dataWriter, getLogger());
        snapshots.load();

        // The method reference makes the lobby location be read on each call rather than captured
        // once here.
        TemplateService templates = new TemplateService(this, worldService, mainLobby::get);

        // The lambda reads the settings field each time it is called, so the reassignment in the
        // reload callback reaches this object without rebuilding it.
        ReturnDestination returnTo = new ReturnDestination(this, mainLobby, () -> settings);
        returnTo.register();

        LootTables lootTables = new LootTables(this);
        lootTables.load();

        // The max-abilities limit is looked up through the current settings on every call, so a
        // reload changes it too.
        Kits kits = new Kits(this, dataWriter, () -> settings.kits().maxAbilities());
        kits.load();
        KitService kitService = new KitService(this, kits, messages, dataWriter,
                () -> settings);
        kitService.load();

        LeaveItem leaveItem = new LeaveItem(this, messages, () -> settings);

        games = new GameManager(this, messages, arenaManager, templates, snapshots,
                mainLobby, returnTo, () -> settings, dataWriter,
                new ChestFiller(lootTables, getLogger()), kitService, leaveItem);
        // LeaveItem must exist before GameManager, which takes it in its constructor, so the
        // reverse link is set here afterwards.
        leaveItem.setGames(games);
        games.resetDirtyArenas();

        SelectionWand wand = new SelectionWand(this, messages);
        getServer().getPluginManager().registerEvents(wand, this);
        getServer().getPluginManager().registerEvents(new GameListener(this, games), this);
        KitListener kitListener = new KitListener(games, kitService, messages);
        getServer().getPluginManager().registerEvents(kitListener, this);
        KitEditor kitEditor = new KitEditor(this, kits, messages);
        getServer().getPluginManager().registerEvents(kitEditor, this);
        scoreboard = new GameScoreboard(this, games, kitService, messages, () -> settings);
        getServer().getPluginManager().registerEvents(scoreboard, this);
        // Started only after the scoreboard is registered as a listener and the GameManager it
        // reads is fully built.
        scoreboard.start();
        getServer().getPluginManager().registerEvents(leaveItem, this);

        // The expansion is built only if PlaceholderAPI is enabled when this runs.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new CalriTiaExpansion(this, arenaManager, games, kitService, messages,
                    () -> settings).start();
            getLogger().info("PlaceholderAPI found: %calritia_...% placeholders registered.");
        }

        ArenaCommand arenaCommand = new ArenaCommand(messages, arenaManager, worldService,
                wand, () -> settings, games, templates, lootTables);
        WorldCommand worldCommand = new WorldCommand(messages, worldService, arenaManager);
        PlayCommand playCommand = new PlayCommand(messages, arenaManager, games,
                mainLobby, returnTo, worldService, kitService, kitListener, kitEditor);
        registerCommand("calritia", "CalriTia main command", List.of("sr"),
                new CalriTiaCommand(messages, wand, arenaCommand, worldCommand, playCommand,
                        () -> {
                            // A reload is refused while any game is in use: the callback returns
                            // false and changes nothing.
                            if (games.anyInUse()) {
                                return false;
                            }
                            // reloadConfig must come first so that getConfig() returns the re-read
                            // file. Worlds, arenas, lobby and snapshots are not reloaded here.
                            reloadConfig();
                            settings = Settings.load(getConfig(), getLogger());
                            messages.load();
                            lootTables.load();
                            kits.load();
                            return true;
                        }));

        getLogger().info("CalriTia " + getPluginMeta().getVersion() + " enabled");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have stopped before assigning it.
        if (scoreboard != null) {
            scoreboard.shutdown();
        }
        if (games != null) {
            games.shutdown();
        }
        if (dataWriter != null) {
            dataWriter.shutdown();
        }
    }
}
