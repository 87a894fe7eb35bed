/* Stand-in for PlaceholderAPI's PlaceholderExpansion: a plugin's %identifier_...% placeholders. */
package me.clip.placeholderapi.expansion;

import org.bukkit.*;
import org.bukkit.plugin.Plugin;
import standin.Papi;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }

    // Null leaves the placeholder as it was.
    public String onRequest(OfflinePlayer player, String params) { return null; }

    // False when PlaceholderAPI is missing or disabled, or the identifier is taken.
    public boolean register() {
        Server server = Bukkit.getServer();
        Plugin papi = server == null ? null : server.getPluginManager().getPlugin("PlaceholderAPI");
        return papi instanceof Papi holder && papi.isEnabled() && holder.register(this);
    }
}
