// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package io.papermc.paper.event.entity;

import org.bukkit.event.CancellableEvent;
import org.bukkit.entity.Entity;

public class EntityKnockbackEvent extends CancellableEvent {

    private final Entity entity;
    private final Cause cause;

    public EntityKnockbackEvent(Entity entity, Cause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    public Entity getEntity() {
        return entity;
    }

    public Cause getCause() {
        return cause;
    }

    public enum Cause {
        DAMAGE, ENTITY_ATTACK, EXPLOSION, SHIELD_BLOCK, SWEEP_ATTACK, PUSH, UNKNOWN
    }
}
