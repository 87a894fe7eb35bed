/* Stand-in for CraftBukkit's inventories: slots, a holder and the title it was opened with. */
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.*;

final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return items.length; }

    // The stored stack itself, like Bukkit's mirror of the slot.
    @Override public synchronized ItemStack getItem(int index) { return items[index]; }

    // A copy goes in, as Bukkit copies into the slot.
    @Override
    public synchronized void setItem(int index, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            items[index] = null;
            return;
        }
        ItemStack copy = new ItemStack(item.getType());
        copy.setItemMeta(item.getItemMeta());
        items[index] = copy;
    }

    @Override public InventoryHolder getHolder() { return holder; }
}
