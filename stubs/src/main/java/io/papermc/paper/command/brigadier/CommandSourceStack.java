// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** Who runs a command. */
public record CommandSourceStack(CommandSender getSender) {
}
