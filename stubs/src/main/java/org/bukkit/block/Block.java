// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block position of a world; its type lives in the world. */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.typeAt(x, y, z);
    }

    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    public void setType(Material type, boolean physics) {
        setType(type);
    }

    public void setBlockData(BlockData data, boolean physics) {
        setType(data.getMaterial());
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    /** Air, water, lava and plants that a placed block takes the place of. */
    public boolean isReplaceable() {
        Material type = getType();
        return type.isAir() || type == Material.WATER || type == Material.LAVA || type == Material.SHORT_GRASS;
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.dx, y + face.dy, z + face.dz);
    }

    /** The block's state: a Chest for a chest, which shares the block's inventory. */
    public BlockState getState() {
        return getType() == Material.CHEST ? new Chest(this, world.chestInventory(this)) : new BlockState(this);
    }

    public BlockState getState(boolean useSnapshot) {
        return getState();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return getType() + " at " + world.getName() + " " + x + " " + y + " " + z;
    }
}
