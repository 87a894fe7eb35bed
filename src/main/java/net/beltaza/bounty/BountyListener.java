/*
 * Hands the server's player events to the plugin: a death to claim, with the killer or null, and
 * a join to the name index, so a player who joined once can be bountied by name while offline.
 */
package net.beltaza.bounty;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/** Passes player deaths and joins on to the plugin. */
public final class BountyListener implements Listener {
    private final BountyPlugin plugin;

    public BountyListener(BountyPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        plugin.claim(victim, victim.getKiller());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        plugin.names().remember(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }
}
