// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit;

/** An RGB colour. */
public record Color(int asRGB) {

    public static final Color WHITE = new Color(0xFFFFFF);

    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) {
            throw new IllegalArgumentException("Extraneous data in: " + rgb);
        }
        return new Color(rgb);
    }
}
