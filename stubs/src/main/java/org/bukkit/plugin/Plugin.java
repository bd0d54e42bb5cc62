// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;

public interface Plugin {

    File getDataFolder();

    Logger getLogger();

    PluginMeta getPluginMeta();

    Server getServer();

    void onEnable();

    void onDisable();
}
