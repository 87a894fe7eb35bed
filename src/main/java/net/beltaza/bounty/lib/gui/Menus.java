/*
 * Closes the open menus of every online player whose menu matches, so no menu drawn from old
 * settings or by a stopped plugin stays open.
 */
package net.beltaza.bounty.lib.gui;

import java.util.function.Predicate;

import net.beltaza.bounty.lib.platform.Players;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

public final class Menus {

    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        Players.each(plugin, player -> {
            if (which.test(player.getOpenInventory().getTopInventory().getHolder())) {
                player.closeInventory();
            }
        });
    }

    private Menus() {
    }
}
