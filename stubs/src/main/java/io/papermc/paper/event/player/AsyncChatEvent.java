// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** A chat line; the stand-in fires it on the main thread. */
public class AsyncChatEvent extends CancellableEvent {

    private final Player player;
    private final Component originalMessage;
    private Component message;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.originalMessage = message;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Component originalMessage() {
        return originalMessage;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }
}
