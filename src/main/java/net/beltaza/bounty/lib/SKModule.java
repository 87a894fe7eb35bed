/*
 * The JavaPlugin base of this plugin's shell. disableSelf() switches the plugin off through the
 * server's plugin manager, so a failed start ends in the same state as an operator's disable.
 */
package net.beltaza.bounty.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** A plugin base that can switch its own plugin off. */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin; the server then runs onDisable, cancels its tasks and drops its listeners. */
    protected void disableSelf() {
        Bukkit.getPluginManager().disablePlugin(this);
    }
}
