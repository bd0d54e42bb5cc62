/*
 * A box of whole blocks between two corners, both inclusive. of sorts the corners so min holds the
 * smallest and max the largest value on every axis, whichever corners a player clicked. Sizes count
 * blocks, so a region from x 0 to x 9 is 10 wide. contains for coordinates treats each block as
 * the unit cube from its corner, so any point from min up to, but not including, max + 1 is inside.
 */
package com.calritia.arena;

/** An arena's bounds: every block from min to max, inclusive, on each axis. */
public record Region(BlockPos min, BlockPos max) {

    /** The region spanning two corners, given in any order. */
    public static Region of(BlockPos a, BlockPos b) {
        return new Region(
                new BlockPos(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())),
                new BlockPos(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z())));
    }

    /** Width in blocks along x, counting both edges. */
    public int sizeX() {
        return max.x() - min.x() + 1;
    }

    /** Height in blocks along y, counting both edges. */
    public int sizeY() {
        return max.y() - min.y() + 1;
    }

    /** Depth in blocks along z, counting both edges. */
    public int sizeZ() {
        return max.z() - min.z() + 1;
    }

    /**
     * Whether a point lies inside; for example, with max x 9, x 9.99 is inside and x 10.0 is not.
     */
    public boolean contains(double x, double y, double z) {
        return x >= min.x() && x < max.x() + 1.0
                && y >= min.y() && y < max.y() + 1.0
                && z >= min.z() && z < max.z() + 1.0;
    }

    /** Whether a block lies inside, edges included. */
    public boolean contains(BlockPos pos) {
        return pos.x() >= min.x() && pos.x() <= max.x()
                && pos.y() >= min.y() && pos.y() <= max.y()
                && pos.z() >= min.z() && pos.z() <= max.z();
    }
}
