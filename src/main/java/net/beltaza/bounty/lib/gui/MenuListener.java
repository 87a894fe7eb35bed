/*
 * Guards every Menu's view: no item is taken out of a menu or put into it, while the viewer's own
 * inventory below stays free to use. Each click in the view is then handed to the menu.
 */
package net.beltaza.bounty.lib.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;

public final class MenuListener implements Listener {

    /** Takes the owning plugin like the plugin's other listeners; the menus carry all they need. */
    public MenuListener(Plugin plugin) {
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        // A shift-click below moves an item up into the menu, and a double click below collects
        // matching items out of it, so both are refused along with every click in the menu itself.
        if (menu.clickedTopInventory(event) || event.isShiftClick()
                || event.getClick() == ClickType.DOUBLE_CLICK) {
            event.setCancelled(true);
        }
        menu.onClick(event);
    }
}
