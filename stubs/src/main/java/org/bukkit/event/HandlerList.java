/* Stand-in for Bukkit's HandlerList: only unregisterAll, over the stand-in server's one registry. */
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;

public class HandlerList {
    public static void unregisterAll(Plugin plugin) { ((StandInServer) Bukkit.getServer()).unregisterAll(plugin); }
}
