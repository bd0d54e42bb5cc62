// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event.player;

import org.bukkit.event.CancellableEvent;
import org.bukkit.entity.Player;

public class PlayerDropItemEvent extends CancellableEvent {

    private final Player player;

    public PlayerDropItemEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
