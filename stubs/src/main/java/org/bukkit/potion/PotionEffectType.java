/* Stand-in for Bukkit's PotionEffectType: the effect types the plugin uses. */
package org.bukkit.potion;

public class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType GLOWING = new PotionEffectType("GLOWING");

    private final String name;

    protected PotionEffectType(String name) { this.name = name; }
    public String getName() { return name; }
}
