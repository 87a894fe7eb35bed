/* Stand-in for Bukkit's Server interface: the members the plugin reaches through Bukkit. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.*;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Logger getLogger();
    PluginManager getPluginManager();
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    Collection<? extends Player> getOnlinePlayers();
    PlayerProfile createPlayerProfile(String name);
    PlayerProfile createPlayerProfile(UUID id, String name);
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    Inventory createInventory(InventoryHolder holder, int size, String title);

    // JavaPlugin.getCommand looks its commands up here, as in Bukkit.
    PluginCommand getPluginCommand(String name);
    GlobalRegionScheduler getGlobalRegionScheduler();
    AsyncScheduler getAsyncScheduler();
}
