/* Stand-in for Bukkit's PluginDescriptionFile: name, version and main class from plugin.yml. */
package org.bukkit.plugin;

/**
 * Keeps only name, version and main; Bukkit's also carries the rest of plugin.yml, such as
 * commands, authors and dependencies.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
}
