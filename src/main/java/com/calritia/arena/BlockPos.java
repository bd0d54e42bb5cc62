/*
 * An immutable whole-block position without a world. It is used as a map and set key, so equality
 * is the record's own. serialize gives the compact "x,y,z" form stored in arena files, including
 * as a YAML key under chest-tiers, which is why it has no dots; parse reads that form back and
 * returns null for anything else. toString gives the "x, y, z" form that messages show.
 */
package com.calritia.arena;

import org.bukkit.block.Block;

/** The x, y and z of one block. */
public record BlockPos(int x, int y, int z) {

    /** The position of a block. */
    public static BlockPos of(Block block) {
        return new BlockPos(block.getX(), block.getY(), block.getZ());
    }

    /** The stored form, for example "12,64,-3". */
    public String serialize() {
        return x + "," + y + "," + z;
    }

    /**
     * Reads the form serialize writes. Spaces around each number are allowed; null, a wrong count
     * of parts or a part that is not a whole number gives null.
     */
    public static BlockPos parse(String text) {
        if (text == null) {
            return null;
        }
        // The limit -1 keeps trailing empty parts, so "1,2,3," has four parts and is rejected.
        String[] parts = text.split(",", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            return new BlockPos(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The form shown in messages, for example "12, 64, -3". */
    @Override
    public String toString() {
        return x + ", " + y + ", " + z;
    }
}
