// Part of the stand-in for the Paper server: only what CalriTia calls.
package org.bukkit.configuration;

/** The root of a configuration tree held in memory, with optional defaults for missing values. */
public class MemoryConfiguration extends ConfigurationSection {

    MemoryConfiguration defaults;

    public MemoryConfiguration() {
        super(null, "");
    }

    /** get and the typed getters fall back to these for paths this configuration does not hold. */
    public void setDefaults(MemoryConfiguration defaults) {
        this.defaults = defaults;
    }
}
