/*
 * Shows a confirmation inventory for a bounty of a fixed amount on one target, filling the
 * configured title and items from placeholders built from the store and the viewer's balance.
 * draw() renders the layout and, when skins are enabled, replaces the target_head slots with a
 * head carrying the cached texture. onClick maps the clicked slot to an action: confirm closes the
 * inventory and calls plugin.place, cancel closes it, sends a message and plays a sound. The
 * settled flag makes sure only one of them ever runs.
 */
package net.beltaza.bounty;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.bounty.lib.gui.ItemSpec;
import net.beltaza.bounty.lib.gui.Menu;
import net.beltaza.bounty.lib.gui.MenuConfig;
import net.beltaza.bounty.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * The confirmation dialog before a bounty is placed - previews what is about
 * to happen to the bounty and the balance.
 */
public final class ConfirmMenu extends Menu {

    private final BountyPlugin plugin;
    private final MenuConfig config;
    private final BountyPlugin.Target target;
    private final double amount;
    /**
     * Fixed when the menu object is built; the confirm delay is measured from it.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * Set by confirm or cancel, so any later click in this menu is ignored.
     */
    private boolean settled;

    public ConfirmMenu(final Player viewer, final BountyPlugin plugin,
                       final BountyPlugin.Target target, final double amount) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.confirmMenuConfig();
        this.target = target;
        this.amount = amount;
    }

    @Override
    protected String title() {
        return Text.apply(this.config.title(), placeholders());
    }

    @Override
    protected int rows() {
        return this.config.rows();
    }

    /**
     * Rebuilt on every call, so a redraw shows current figures. Example: existing 50, amount 20
     * and balance 10 give total 70 and balance_after 0, since the subtraction is clamped at zero.
     */
    private Map<String, String> placeholders() {
        final Map<String, String> substitutions = new HashMap<>();
        substitutions.put("player", this.target.name());
        substitutions.put("amount", BountyPlugin.money(this.amount));
        substitutions.put("current", BountyPlugin.money(this.plugin.store().amountOn(this.target.uuid())));
        substitutions.put("total", BountyPlugin.money(
                this.plugin.store().amountOn(this.target.uuid()) + this.amount));
        substitutions.put("balance", BountyPlugin.money(this.plugin.economy().balance(this.viewer)));
        substitutions.put("balance_after", BountyPlugin.money(
                Math.max(0, this.plugin.economy().balance(this.viewer) - this.amount)));
        return substitutions;
    }

    @Override
    protected void draw() {
        final Map<String, String> substitutions = placeholders();
        this.config.render(getInventory(), substitutions);

        final ItemSpec head = this.config.item("target_head");
        if (head != null && this.plugin.showSkins()) {
            // May be null while the skin is being looked up; passing this viewer lets the lookup
            // refresh this menu once it resolves.
            final String texture = this.plugin.skins().get(this.target.name(), this.viewer);
            for (final int slot : this.config.slotsOfAction("target_head")) {
                getInventory().setItem(slot, head.build(substitutions, texture));
            }
        }
    }

    @Override
    protected void onClick(final InventoryClickEvent event) {
        // Clicks in the player's own inventory, and any click after a decision, do nothing.
        if (!clickedTopInventory(event) || this.settled) {
            return;
        }

        final String action = this.config.actionAt(event.getSlot());
        if (action == null) {
            return;
        }

        switch (action) {
            case "confirm" -> {
                if (System.currentTimeMillis() - this.openedAt < this.plugin.confirmClickDelayMillis()) {
                    return; // too soon after opening - guards against a click carried over from the previous menu
                }
                // Set before closing and placing, so a second click arriving before the close
                // cannot place the bounty twice.
                this.settled = true;
                this.viewer.closeInventory();
                this.plugin.place(this.viewer, this.target, this.amount);
            }
            case "cancel" -> {
                this.settled = true;
                this.viewer.closeInventory();
                this.plugin.tell(this.viewer, "bounty-cancelled");
                this.plugin.sounds().play(this.viewer, "cancel");
            }
            default -> {
            }
        }
    }
}
