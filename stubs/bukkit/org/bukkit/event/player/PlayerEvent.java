// Stand-in for the Bukkit API: only the members this plugin calls. The message is what the
// server announces for the event, which the plugin may replace.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerEvent {
    private final Player player;
    protected String message;

    protected PlayerEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }
}
