// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
