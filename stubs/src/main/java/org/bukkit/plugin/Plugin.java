/* Stand-in for Bukkit's Plugin: what the server and other plugins see of a plugin. */
package org.bukkit.plugin;

import java.io.*;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();
    Logger getLogger();
    String getName();
    PluginDescriptionFile getDescription();
    InputStream getResource(String filename);
    void saveResource(String resourcePath, boolean replace);
    boolean isEnabled();
    Server getServer();
    void onEnable();
    void onDisable();
}
