/* Stand-in for the plugins beside the one under test (Vault, PlaceholderAPI, TAB): a name and a state. */
package standin;

import java.io.*;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.*;

class SimplePlugin implements Plugin {
    final Loader.Context context;

    SimplePlugin(Loader.Context context) { this.context = context; }
    @Override public File getDataFolder() { return context.dataFolder(); }
    @Override public Logger getLogger() { return context.logger(); }
    @Override public String getName() { return context.description().getName(); }
    @Override public PluginDescriptionFile getDescription() { return context.description(); }

    // These plugins bundle no files.
    @Override public InputStream getResource(String filename) { return null; }

    /**
     * Every path fails here, even plugin.yml, which Bukkit's JavaPlugin would find and save from
     * any plugin jar.
     */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
    }

    @Override public boolean isEnabled() { return context.enabled().get(); }
    @Override public Server getServer() { return context.server(); }

    @Override public void onEnable() { }

    @Override public void onDisable() { }
}
