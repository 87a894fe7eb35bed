/*
 * The last line of a successful start: tells the log that the plugin is enabled, with its version.
 */
package net.beltaza.bounty.lib.platform;

import org.bukkit.plugin.Plugin;

/** Logs the end of a successful start. */
public final class Startup {

    public static void announce(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " enabled.");
    }

    private Startup() {
    }
}
