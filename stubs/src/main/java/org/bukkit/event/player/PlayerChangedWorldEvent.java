// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event.player;

import org.bukkit.event.Event;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends Event {

    private final Player player;
    private final World from;

    public PlayerChangedWorldEvent(Player player, World from) {
        this.player = player;
        this.from = from;
    }

    public Player getPlayer() {
        return player;
    }

    public World getFrom() {
        return from;
    }
}
