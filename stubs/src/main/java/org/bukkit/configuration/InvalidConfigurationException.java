// Part of the stand-in for the Paper server: only what CalriTia calls.
package org.bukkit.configuration;

/** Text that is not a valid configuration: bad YAML, a top level that is not a map, or an object that cannot be rebuilt. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
