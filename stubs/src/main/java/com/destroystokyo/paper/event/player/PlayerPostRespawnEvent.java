// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package com.destroystokyo.paper.event.player;

import org.bukkit.event.Event;
import org.bukkit.entity.Player;

public class PlayerPostRespawnEvent extends Event {

    private final Player player;

    public PlayerPostRespawnEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
