// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event.player;

import org.bukkit.event.CancellableEvent;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerMoveEvent extends CancellableEvent {

    private final Player player;
    private final Location from;
    private Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        this.player = player;
        this.from = from;
        this.to = to;
    }

    public Player getPlayer() {
        return player;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        this.to = to.clone();
    }

    /** True when the position changed, not only the direction. */
    public boolean hasChangedPosition() {
        return from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ();
    }
}
