// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** Name, version and authors as the plugin.yml gives them. */
public record PluginMeta(String getName, String getVersion, List<String> getAuthors) {
}
