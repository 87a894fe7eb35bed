/*
 * A chest menu for one viewer that is its own InventoryHolder, so a click on it leads back to the
 * object that drew it. open() makes the inventory, draws it and shows it; refresh() draws it again
 * in place; MenuListener hands every click in the menu's view to onClick.
 */
package net.beltaza.bounty.lib.gui;

import net.beltaza.bounty.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A chest menu that is its own inventory holder and handles its own clicks. */
public abstract class Menu implements InventoryHolder {
    protected final Player viewer;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    /** Rows of nine slots. */
    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws the open inventory again; a menu that was never opened has nothing to draw. */
    public void refresh() {
        if (inventory != null) {
            draw();
        }
    }

    /** Whether the click landed in this menu rather than in the viewer's own inventory below it. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return event.getClickedInventory() != null
                && event.getClickedInventory().equals(event.getView().getTopInventory());
    }
}
