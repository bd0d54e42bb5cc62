// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();

    boolean isCancelled();
}
