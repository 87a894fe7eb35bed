/* Stand-in for Bukkit's JavaPlugin: the base class of a plugin's main class. */
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.*;
import standin.Loader;

/**
 * Has no empty onEnable and onDisable as Bukkit's JavaPlugin does, so a main class here must
 * declare both.
 */
public abstract class JavaPlugin implements Plugin {
    private final Loader.Context context;

    // Bukkit's plugin class loader hands a plugin its server, description, folder and logger while it is
    // constructed; the stand-in's Loader does the same through Loader.context().
    protected JavaPlugin() {
        context = Loader.context();
        if (context == null) throw new IllegalStateException("JavaPlugin requires the stand-in's Loader");
    }

    @Override public final File getDataFolder() { return context.dataFolder(); }
    @Override public Logger getLogger() { return context.logger(); }
    @Override public final String getName() { return context.description().getName(); }
    @Override public final PluginDescriptionFile getDescription() { return context.description(); }
    @Override public final boolean isEnabled() { return context.enabled().get(); }
    @Override public final Server getServer() { return context.server(); }

    public PluginCommand getCommand(String name) {
        // Bukkit's lowercases the name and also tries the plugin-prefixed form '<plugin>:<name>';
        // this one asks only for the name exactly as given.
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    // Uncached, as Bukkit does, so the jar is not held open.
    @Override
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = context.classLoader().getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException unreadable) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File out = new File(getDataFolder(), resourcePath);
        try (in) {
            if (out.exists() && !replace) {
                getLogger().log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because "
                        + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, failure);
        }
    }
}
