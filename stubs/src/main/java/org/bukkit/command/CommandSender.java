// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String permission);
}
