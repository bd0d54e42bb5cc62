/*
 * Sends a player back after a round. The player always goes to the main lobby first; then,
 * depending on the return-to mode in the current settings, the code either runs a command or asks
 * the BungeeCord proxy to switch the player's server. register must run before any SERVER-mode
 * send, because the plugin message goes out on the channel it registers.
 */
package com.calritia.lobby;

import com.calritia.config.Settings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Where players go after a round, per the settings' return-to mode. */
public final class ReturnDestination {

    private static final String PROXY_CHANNEL = "BungeeCord";

    private final Plugin plugin;
    private final MainLobby lobby;
    private final Supplier<Settings> settings;

    public ReturnDestination(Plugin plugin, MainLobby lobby,
                             Supplier<Settings> settings) {
        this.plugin = plugin;
        this.lobby = lobby;
        this.settings = settings;
    }

    /** Registers the proxy channel so the plugin can tell the BungeeCord proxy to move players. */
    public void register() {
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, PROXY_CHANNEL);
    }

    public void send(Player player, boolean shuttingDown) {
        // On shutdown only the lobby teleport happens; the return action is skipped.
        if (shuttingDown) {
            player.teleport(lobby.get());
            return;
        }
        // Settings are read now, before the teleport, so the mode used is the one in effect when
        // send was called.
        Settings.ReturnTo returnTo = settings.get().returnTo();
        // Teleport first, then run the return action on the main thread once the teleport is done.
        player.teleportAsync(lobby.get()).thenRun(() ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player may have quit while the teleport was completing; in that case no
                    // command or proxy message is sent.
                    if (!player.isOnline()) return;
                    switch (returnTo.mode()) {
                        case COMMAND -> runCommand(player, returnTo);
                        case SERVER -> connect(player, returnTo.server());
                        default -> { /* already teleported to the lobby */ }
                    }
                }));
    }

    private void runCommand(Player player, Settings.ReturnTo returnTo) {
        // Every {player} in the configured command becomes the player's name, so 'spawn {player}'
        // for a player named Steve becomes 'spawn Steve'.
        String command = returnTo.command().replace("{player}", player.getName());
        if (returnTo.commandAsConsole()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } else {
            player.performCommand(command);
        }
    }

    /** Asks the BungeeCord proxy to move the player to {@code server}. */
    private void connect(Player player, String server) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The proxy reads a subchannel name followed by the target server, both as
            // modified-UTF strings in this order.
            out.writeUTF("Connect");
            out.writeUTF(server);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not build proxy message: " + e);
            return;
        }
        // The message goes through the player because plugin messages travel over a player's
        // connection.
        player.sendPluginMessage(plugin, PROXY_CHANNEL, bytes.toByteArray());
    }
}
