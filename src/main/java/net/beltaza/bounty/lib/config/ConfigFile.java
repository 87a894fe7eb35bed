/*
 * One YAML file in the plugin's data folder that has a bundled copy in the jar. load() writes the
 * bundled copy when the file is missing, reads the file, and on request adds the keys that a newer
 * bundled copy has and the owner's file lacks. Sections named as the owner's own are never filled
 * in, so an entry the owner deleted there stays deleted.
 */
package net.beltaza.bounty.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A YAML file in the data folder, kept in step with its bundled copy. */
public final class ConfigFile {
    private final Plugin plugin;
    private final String name;
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /**
     * Reads the file, writing the bundled copy first when it is missing.
     *
     * @param merge       add the bundled keys that the file lacks, and save it when any were added
     * @param ownSections top-level sections whose contents belong to the owner alone
     */
    public ConfigFile load(boolean merge, String... ownSections) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
        yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException broken) {
            // A broken file is left exactly as it is (merging would overwrite it with defaults);
            // every value falls back to the code's own default until the owner mends it.
            plugin.getLogger().severe(name + " could not be read - using defaults until it is fixed: "
                    + broken.getMessage());
            return this;
        }
        if (merge) {
            addMissing(file, ownSections);
        }
        return this;
    }

    private void addMissing(File file, String... ownSections) {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                return;
            }
            YamlConfiguration bundled = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            boolean added = false;
            for (String key : bundled.getKeys(true)) {
                if (bundled.isConfigurationSection(key) || yaml.contains(key) || owned(key, ownSections)) {
                    continue;
                }
                yaml.set(key, bundled.get(key));
                added = true;
            }
            if (added) {
                yaml.save(file);
            }
        } catch (IOException failed) {
            plugin.getLogger().warning("Could not add the new keys to " + name + ": " + failed.getMessage());
        }
    }

    private static boolean owned(String key, String... ownSections) {
        for (String section : ownSections) {
            if (key.startsWith(section + ".")) {
                return true;
            }
        }
        return false;
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The file's path inside the data folder. */
    public String realPath() {
        return name;
    }
}
