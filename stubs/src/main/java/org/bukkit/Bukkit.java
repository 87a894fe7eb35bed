/* Stand-in for Bukkit's static facade: every call goes to the Server that the stand-in sets. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.*;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    // Bukkit refuses a second server; the stand-in allows it, as tests start one server after another.
    public static void setServer(Server next) { server = next; }

    /**
     * With no server set this stub hands back the global logger, where Bukkit's own getLogger
     * would fail on its null server.
     */
    public static Logger getLogger() {
        Server current = server;
        return current == null ? Logger.getGlobal() : current.getLogger();
    }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static PlayerProfile createPlayerProfile(String name) { return server.createPlayerProfile(name); }

    public static PlayerProfile createPlayerProfile(UUID id, String name) {
        return server.createPlayerProfile(id, name);
    }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return server.createInventory(holder, size, title);
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
}
