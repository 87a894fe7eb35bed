/* Stand-in for Bukkit's InventoryView: what a player sees, an inventory on top of their own. */
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
}
