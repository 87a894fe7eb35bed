/*
 * The bridge to the server's economy through Vault's Economy service. hook() looks Vault up by
 * name before any Vault class is touched, so the plugin still starts without Vault and simply has
 * no economy. credit() tells a payout the economy refused (with its own reason) apart from one
 * that had no economy to go to.
 */
package net.beltaza.bounty.lib.economy;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** The server's economy through Vault, or none when there is no economy. */
public final class EconomyHook {
    private final Plugin plugin;
    private Economy economy;

    /** The outcome of a payout: done, refused with the economy's reason, or neither (no economy). */
    public record Booking(boolean done, boolean refused, String reason) {
    }

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    public void hook() {
        economy = null;
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().warning("Vault is not installed - bounties can't be placed or paid out.");
            return;
        }
        RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (provider == null) {
            plugin.getLogger().warning("Vault has no economy plugin registered - bounties can't be placed or paid out.");
            return;
        }
        economy = provider.getProvider();
    }

    public boolean available() {
        return economy != null;
    }

    public double balance(Player player) {
        return economy == null ? 0 : economy.getBalance(player);
    }

    /** Takes the amount; true only when the economy took it. */
    public boolean withdraw(Player player, double amount) {
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /** Gives money back, for a refund; the outcome is not reported. */
    public void deposit(Player player, double amount) {
        if (economy != null) {
            economy.depositPlayer(player, amount);
        }
    }

    public Booking credit(Player player, double amount) {
        if (economy == null) {
            return new Booking(false, false, "");
        }
        EconomyResponse response = economy.depositPlayer(player, amount);
        if (response.transactionSuccess()) {
            return new Booking(true, false, "");
        }
        return new Booking(false, true, response.errorMessage == null ? "" : response.errorMessage);
    }

    /** An amount as chat shows it: grouped, with at most two decimals, e.g. 1,234.5. */
    public static String format(double amount) {
        // A new format per call, since DecimalFormat is not thread-safe and placeholder requests
        // may format at the same time as the server thread.
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(amount);
    }
}
