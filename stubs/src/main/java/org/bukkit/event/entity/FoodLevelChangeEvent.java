// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event.entity;

import org.bukkit.event.CancellableEvent;
import org.bukkit.entity.Entity;

public class FoodLevelChangeEvent extends CancellableEvent {

    private final Entity entity;
    private final int level;

    public FoodLevelChangeEvent(Entity entity, int level) {
        this.entity = entity;
        this.level = level;
    }

    public Entity getEntity() {
        return entity;
    }

    public int getFoodLevel() {
        return level;
    }
}
