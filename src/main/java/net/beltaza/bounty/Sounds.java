/*
 * The sounds of the settings' "sounds" section, one per key, each with its sound name, volume and
 * pitch. play() plays the sound set under the key to that player, and nothing when the key is
 * unset or its sound is empty. The section itself may be missing.
 */
package net.beltaza.bounty;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** The configured sounds, played to a player by key. */
public final class Sounds {
    private record Sound(String name, float volume, float pitch) {
    }

    private final Map<String, Sound> byKey = new HashMap<>();

    public Sounds(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            String name = entry == null ? null : entry.getString("sound", "");
            if (name == null || name.isBlank()) {
                continue;
            }
            byKey.put(key, new Sound(name, (float) entry.getDouble("volume", 1), (float) entry.getDouble("pitch", 1)));
        }
    }

    public void play(Player player, String key) {
        Sound sound = byKey.get(key);
        if (sound != null) {
            player.playSound(player, sound.name(), sound.volume(), sound.pitch());
        }
    }
}
