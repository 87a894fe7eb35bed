/*
 * Closes the open menus of every online player whose menu matches, so no menu drawn from old
 * settings or by a stopped plugin stays open.
 */
package net.beltaza.bounty.lib.gui;

import java.util.function.Predicate;

import net.beltaza.bounty.lib.platform.Players;
import net.beltaza.bounty.lib.platform.Scheduler;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Closes the matching open menus of every online player. */
public final class Menus {

    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        // Folia refuses a disabled plugin's entity tasks, and the exception would end the caller's
        // shutdown before its final save.
        if (Scheduler.folia() && !plugin.isEnabled()) {
            return;
        }
        Players.each(plugin, player -> {
            if (which.test(player.getOpenInventory().getTopInventory().getHolder())) {
                player.closeInventory();
            }
        });
    }

    private Menus() {
    }
}
