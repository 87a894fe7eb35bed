/*
 * Builds the storage that the settings' "storage" section describes: a YAML file in the data
 * folder, storage.yml unless the section names another. The section may be missing.
 */
package net.beltaza.bounty.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Builds the storage that the settings describe. */
public final class StorageFactory {

    public static Storage build(Plugin plugin, ConfigurationSection section) {
        String name = section == null ? "storage.yml" : section.getString("file", "storage.yml");
        return new Storage(new File(plugin.getDataFolder(), name));
    }

    private StorageFactory() {
    }
}
