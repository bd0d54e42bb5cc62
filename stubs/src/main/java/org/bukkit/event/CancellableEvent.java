// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event;

/** The stand-in's shared base of the cancellable events. */
public abstract class CancellableEvent extends Event implements Cancellable {

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
