/*
 * Does something for every online player, on the thread allowed to touch that player: each
 * player's own scheduler on Folia, at once on the calling server thread elsewhere.
 */
package net.beltaza.bounty.lib.platform;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Runs an action for every online player on that player's thread. */
public final class Players {

    public static void each(Plugin plugin, Consumer<Player> action) {
        // A copy, so a player joining or leaving during the loop can't break it.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            if (Scheduler.folia()) {
                Scheduler.atEntity(plugin, player, () -> action.accept(player));
            } else {
                action.accept(player);
            }
        }
    }

    private Players() {
    }
}
