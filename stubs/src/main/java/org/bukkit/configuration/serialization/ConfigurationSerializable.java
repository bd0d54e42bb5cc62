// Part of the stand-in for the Paper server: only what CalriTia calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object a configuration stores as a map. The class registers an alias with {@link ConfigurationSerialization} and
 * has a {@code public static deserialize(Map<String, Object>)} that rebuilds it from that map.
 */
public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
