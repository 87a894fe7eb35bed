/* Stand-in for Bukkit's Inventory: numbered slots of item stacks, with an optional holder. */
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);

    // A null item clears the slot.
    void setItem(int index, ItemStack item);
    InventoryHolder getHolder();
}
