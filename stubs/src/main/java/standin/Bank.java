/* Stand-in for an economy plugin behind Vault: balances in memory, starting at 0, with an optional cap. */
package standin;

import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.*;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

final class Bank implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    volatile double cap; // 0: no cap

    // Plain text of an amount: 100 rather than 100.0.
    static String text(double amount) { return BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString(); }

    double balance(UUID id) { return balances.getOrDefault(id, 0D); }
    void set(UUID id, double amount) { balances.put(id, amount); }

    @Override public double getBalance(OfflinePlayer player) { return balance(player.getUniqueId()); }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount > balance) return new EconomyResponse(ResponseType.FAILURE, "Insufficient funds");
        set(player.getUniqueId(), balance - amount);
        return new EconomyResponse(ResponseType.SUCCESS, "");
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (cap > 0 && balance + amount > cap) {
            String refusal = "Balance limit of " + text(cap) + " reached";
            return new EconomyResponse(ResponseType.FAILURE, refusal);
        }
        set(player.getUniqueId(), balance + amount);
        return new EconomyResponse(ResponseType.SUCCESS, "");
    }
}
