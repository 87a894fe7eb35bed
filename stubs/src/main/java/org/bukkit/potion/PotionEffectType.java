/* Stand-in for Bukkit's PotionEffectType: only GLOWING, the one effect type the plugin uses. */
package org.bukkit.potion;

public class PotionEffectType {
    public static final PotionEffectType GLOWING = new PotionEffectType();

    protected PotionEffectType() { }
}
