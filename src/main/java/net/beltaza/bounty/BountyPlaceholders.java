/*
 * Exposes bounty store data as PlaceholderAPI tokens. onRequest lowercases the parameter and
 * answers server-wide totals first. It then tries the top_<N>_ leaderboard parser, and only after
 * that resolves personal tokens against the requesting player's bounty. Unknown or unresolvable
 * keys give an empty string, as does every token while the store is null.
 */
package net.beltaza.bounty;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.bounty.lib.economy.EconomyHook;

import org.bukkit.OfflinePlayer;

/**
 * The plugin's placeholders for PlaceholderAPI, so other plugins can show bounty data.
 *
 * <p>Identifier is {@code skbounty}, which makes every token {@code %skbounty_<param>%}.
 * Personal placeholders return an empty string when there is no player, while the server-wide
 * tokens and {@code top_<N>_*} work without one.
 *
 * <p>Money is returned both formatted ({@code amount}, {@code total_value}, {@code top_<N>_amount})
 * and raw (the {@code _raw} variants and {@code top_<N>_raw}).
 */
final class BountyPlaceholders extends PlaceholderExpansion {

    private final BountyPlugin plugin;

    private BountyPlaceholders(BountyPlugin plugin) {
        this.plugin = plugin;
    }

    /** Creates and registers the expansion; returns whether PAPI accepted it. */
    static boolean register(BountyPlugin plugin) {
        // This is PlaceholderExpansion's own register(); its result is passed straight back to the
        // caller.
        return new BountyPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skbounty";
    }

    @Override
    public String getAuthor() {
        return "SK Studios";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Stays registered across PlaceholderAPI reloads. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing makes every token, including the top_<N>_ sub-keys, case-insensitive.
        String key = params.toLowerCase(Locale.ROOT);
        BountyStore store = plugin.store();
        if (store == null) return "";

        // Server-wide tokens first: they never depend on who asked.
        switch (key) {
            case "total" -> { return String.valueOf(store.size()); }
            case "total_value" -> { return EconomyHook.format(store.totalValue()); }
            case "total_value_raw" -> { return String.valueOf(store.totalValue()); }
            default -> { /* fall through to the per-player tokens below */ }
        }

        // top_<N>_<name|amount|raw> -- N is 1-indexed; an empty slot is "".
        String top = top(store, key);
        // A null result means top() could not resolve the key, and it goes on to the per-player
        // switch, whose default returns "" for any leftover top_ key.
        if (top != null) return top;

        // Everything below resolves against the requesting player, which may be absent.
        if (player == null) return "";
        Bounty bounty = store.get(player.getUniqueId());

        return switch (key) {
            case "amount" -> EconomyHook.format(bounty == null ? 0.0 : bounty.amount());
            case "amount_raw" -> String.valueOf(bounty == null ? 0.0 : bounty.amount());
            // Empty rather than a formatted zero when there is no bounty.
            case "amount_or_empty" -> bounty == null ? "" : EconomyHook.format(bounty.amount());
            case "has_bounty" -> String.valueOf(bounty != null);
            // The rank comes straight from the store; this switch applies no special case when the
            // player has no bounty.
            case "rank" -> String.valueOf(store.rankOf(player.getUniqueId()));
            // Empty when there is no bounty.
            case "setter" -> bounty == null ? "" : bounty.lastSetterName();
            case "glow_color" -> plugin.glowColor(player.getUniqueId());
            default -> "";
        };
    }

    /**
     * Resolves {@code top_<N>_<name|amount|raw>} against the highest-first leaderboard. Returns
     * {@code null} for keys that aren't a top token or whose N isn't a number, and for unknown
     * sub-keys on an existing rank; returns {@code ""} for a rank outside the leaderboard.
     */
    private String top(BountyStore store, String key) {
        if (!key.startsWith("top_")) return null;

        // The final underscore splits N from the sub-key.
        int split = key.lastIndexOf('_');
        // For "top_amount", the last underscore is at index 3, so there is no N between the prefix
        // and the sub-key.
        if (split <= 3) return null; // "top_<sub>" with nothing between
        String sub = key.substring(split + 1);

        int rank;
        try {
            // For "top_2_amount", split is 5, N parses from "2" and sub is "amount"; "top_1_2_raw"
            // fails here because "1_2" is not a number.
            rank = Integer.parseInt(key.substring(4, split));
        } catch (NumberFormatException invalid) {
            return null; // "top_abc_amount" -- not a top token at all
        }

        List<Bounty> board = store.view(SortMode.HIGHEST);
        // The board is the store's HIGHEST view, indexed from zero, so rank 1 is element 0; rank 0
        // and ranks past the end give "".
        if (rank < 1 || rank > board.size()) return "";

        Bounty bounty = board.get(rank - 1);
        return switch (sub) {
            case "name" -> bounty.targetName();
            case "amount" -> EconomyHook.format(bounty.amount());
            case "raw" -> String.valueOf(bounty.amount());
            // Null here sends the key on to onRequest's per-player switch, which also ends in ""
            // for it.
            default -> null;
        };
    }

}
