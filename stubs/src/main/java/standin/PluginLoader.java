// Part of the stand-in for the Paper server: loads a plugin the way Paper does.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

/** Reads plugin.yml from a class loader, creates the main class, registers its permissions and enables it. */
public final class PluginLoader {

    private PluginLoader() {
    }

    public static JavaPlugin load(Server server, ClassLoader loader) throws IOException, ReflectiveOperationException {
        YamlConfiguration yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml");
            }
            yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = yml.getString("name");
        List<String> authors = yml.isList("authors") ? yml.getStringList("authors")
                : yml.getString("author") != null ? List.of(yml.getString("author")) : List.of();
        PluginMeta meta = new PluginMeta(name, yml.getString("version"), authors);
        ConfigurationSection permissions = yml.getConfigurationSection("permissions");
        if (permissions != null) {
            // Nodes hold dots, so each section that has a default or description is a node.
            for (String node : permissions.getKeys(true)) {
                if (permissions.getString(node + ".default") == null && permissions.getString(node + ".description") == null) {
                    continue;
                }
                String value = permissions.getString(node + ".default", "op").toUpperCase().replace('-', '_');
                // Only op, not-op, not_op, notop, true and false (in any case) map here. Other
                // spellings that Bukkit's PermissionDefault.getByName accepts, such as "!op" or
                // "admin", make valueOf throw an IllegalArgumentException in this stub and abort
                // the load.
                PermissionDefault def = value.equals("NOTOP") ? PermissionDefault.NOT_OP : PermissionDefault.valueOf(value);
                server.getPluginManager().addPermission(
                        new Permission(node, permissions.getString(node + ".description", ""), def));
            }
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getString("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, meta, new File(new File(server.getWorldContainer(), "plugins"), name), loader);
        server.print("[Server] INFO: Enabling " + name + " v" + meta.getVersion());
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }
}
