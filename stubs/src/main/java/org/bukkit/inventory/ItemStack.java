/* Stand-in for Bukkit's ItemStack: an item type with a name, lore and, for heads, a skull profile. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.Meta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) { this.type = type; }
    public Material getType() { return type; }

    // A copy, as in Bukkit: a SkullMeta for heads, none for air.
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : Meta.copy(meta, type); }

    public boolean setItemMeta(ItemMeta meta) {
        if (type == Material.AIR) return false;
        this.meta = meta == null ? null : Meta.copy(meta, type);
        return true;
    }
}
