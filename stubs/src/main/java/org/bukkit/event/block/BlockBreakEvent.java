// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event.block;

import org.bukkit.event.CancellableEvent;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockBreakEvent extends CancellableEvent {

    private final Block block;
    private final Player player;

    public BlockBreakEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }
}
