// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.damage;

/** The kind of a damage source. */
public record DamageType(String key) {

    public static final DamageType OUTSIDE_BORDER = new DamageType("outside_border");
}
