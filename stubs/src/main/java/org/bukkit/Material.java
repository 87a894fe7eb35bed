/* Stand-in for Bukkit's Material: only AIR and the item types the plugin's bundled menus name. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, PLAYER_HEAD, ARROW, SPECTRAL_ARROW, BARRIER, HOPPER, COMPASS, CLOCK, LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE;

    // As Bukkit: any case, an optional "minecraft:" prefix, spaces for underscores; null when unknown.
    public static Material matchMaterial(String name) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring(10);
        key = key.replaceAll("\\s+", "_");
        for (Material material : values()) {
            if (material.name().equals(key)) return material;
        }
        return null;
    }
}
