/*
 * Guards every Menu's view against clicks: a click in the menu, and a shift or double click below
 * that would move items into it or out of it, are cancelled, while other clicks in the viewer's own
 * inventory below stay free. Each click in the view is then handed to the menu.
 */
package net.beltaza.bounty.lib.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;

/** Cancels clicks that would move items in or out of a menu and hands each click to it. */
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
