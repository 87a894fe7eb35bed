/*
 * Routes every /bounty subcommand through one switch. Each branch gates on allowed(), resolves
 * names with plugin.lookup() and reports through plugin.tell() message keys, adding error sounds
 * for players. Placing a bounty runs Amounts.parse, then plugin.validate, then either a
 * ConfirmMenu or a direct plugin.place. Tab completion offers subcommands, the names of online
 * players the sender can see, and offline bountied targets.
 */
package net.beltaza.bounty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.beltaza.bounty.lib.economy.EconomyHook;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** One executor does everything: /bounty opens the board, and unknown subcommands are treated as player lookups. */
public final class BountyCommand implements CommandExecutor, TabCompleter {
    private final BountyPlugin plugin;

    public BountyCommand(BountyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            openMenu(sender);
            return true;
        }
        // Matching uses the lower-cased first argument, so "ADD" acts as "add". Any other word,
        // such as "Steve", falls through to a player lookup. A player actually named "help" can
        // therefore only be looked up with "check help".
        switch (BountyPlugin.lower(args[0])) {
            case "add", "set", "place" -> add(sender, args);
            case "check", "info" -> check(sender, args);
            case "remove", "delete", "clear" -> remove(sender, args);
            case "reload" -> reload(sender);
            case "menu", "list", "top" -> openMenu(sender);
            case "help" -> help(sender);
            default -> lookup(sender, args[0]);
        }
        // Always returns true, so Bukkit never prints the plugin.yml usage line; usage text comes
        // from the message keys instead.
        return true;
    }

    private void openMenu(CommandSender sender) {
        if (sender instanceof Player player) {
            if (allowed(player, plugin.permissionUse())) {
                new BountyMenu(player, plugin).open();
                // The sound plays only when the permission check passed and the menu was opened.
                plugin.sounds().play(player, "menu-open");
            }
            return;
        }
        // The console and command blocks reach this line and get the players-only message.
        plugin.tell(sender, "players-only");
    }

    private void add(CommandSender sender, String[] args) {
        if (!(sender instanceof Player hunter)) {
            plugin.tell(sender, "players-only");
            return;
        }
        if (!allowed(hunter, plugin.permissionPlace())) {
            return;
        }
        // "/bounty add Steve 1k" gives args ["add", "Steve", "1k"]. Anything after the third
        // argument is ignored.
        if (args.length < 3) {
            plugin.tell(hunter, "usage-add");
            return;
        }
        BountyPlugin.Target target = plugin.lookup(args[1]);
        if (target == null) {
            plugin.tell(hunter, "unknown-player", Map.of("player", args[1]));
            plugin.sounds().play(hunter, "error");
            return;
        }
        double amount = Amounts.parse(args[2], plugin.suffixes());
        // Amounts.INVALID is -1, and parse otherwise returns only positive values, so a negative
        // result means rejected input.
        if (amount < 0D) {
            plugin.tell(hunter, "invalid-amount", Map.of("input", args[2]));
            plugin.sounds().play(hunter, "error");
            return;
        }
        // The value returned by validate replaces the parsed amount. A negative return aborts here
        // without any further message from this method.
        amount = plugin.validate(hunter, target, amount);
        if (amount < 0D) {
            return;
        }
        // With confirmation on, nothing is placed yet; the menu carries the target and amount
        // until the player confirms.
        if (plugin.confirmEnabled()) {
            new ConfirmMenu(hunter, plugin, target, amount).open();
            plugin.sounds().play(hunter, "click");
        } else {
            plugin.place(hunter, target, amount);
        }
    }

    private void check(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.tell(sender, "usage-check");
            return;
        }
        lookup(sender, args[1]);
    }

    private void lookup(CommandSender sender, String name) {
        // Only players are permission-checked for lookups; the console may always look up.
        if (sender instanceof Player player && !allowed(player, plugin.permissionUse())) {
            return;
        }
        BountyPlugin.Target target = plugin.lookup(name);
        if (target == null) {
            plugin.tell(sender, "unknown-player", Map.of("player", name));
            if (sender instanceof Player player) {
                plugin.sounds().play(player, "error");
            }
            return;
        }
        // Passes the resolved name and UUID rather than the typed text.
        plugin.sendLookup(sender, target.name(), target.uuid());
    }

    private void remove(CommandSender sender, String[] args) {
        // remove and reload also work from the console, because has() accepts any CommandSender.
        if (!allowed(sender, plugin.permissionAdmin())) {
            return;
        }
        if (args.length < 2) {
            plugin.tell(sender, "usage-remove");
            return;
        }
        BountyPlugin.Target target = plugin.lookup(args[1]);
        if (target == null) {
            plugin.tell(sender, "unknown-player", Map.of("player", args[1]));
            return;
        }
        Bounty removed = plugin.remove(target.uuid());
        // A null return means the target had no bounty to remove.
        if (removed == null) {
            plugin.tell(sender, "remove-none", Map.of("player", target.name()));
            return;
        }
        // The name comes from the removed bounty, so "?" appears if none was stored.
        plugin.tell(sender, "removed", Map.of("player", removed.targetName(),
                "amount", EconomyHook.format(removed.amount())));
    }

    private void reload(CommandSender sender) {
        if (!allowed(sender, plugin.permissionAdmin())) {
            return;
        }
        plugin.reload();
        plugin.tell(sender, "reloaded");
    }

    private void help(CommandSender sender) {
        plugin.tell(sender, "usage-add");
        plugin.tell(sender, "usage-check");
        // Help shows remove only to admins; reload is never listed.
        if (has(sender, plugin.permissionAdmin())) {
            plugin.tell(sender, "usage-remove");
        }
    }

    private static boolean has(CommandSender sender, String permission) {
        // An empty permission string means no permission is required, for every sender.
        return permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Permission is re-checked per call, never snapshotted, so revocations apply immediately. */
    private boolean allowed(CommandSender sender, String permission) {
        if (has(sender, permission)) {
            return true;
        }
        plugin.tell(sender, "no-permission", Map.of("permission", permission));
        if (sender instanceof Player player) {
            plugin.sounds().play(player, "error");
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // The console is offered "add" as well, although add() rejects non-players.
            List<String> subs = new ArrayList<>(List.of("add", "check"));
            if (has(sender, plugin.permissionAdmin())) {
                subs.add("remove");
                subs.add("reload");
            }
            subs.addAll(visibleNames(sender));
            return filter(subs, args[0]);
        }
        if (args.length == 2) {
            switch (BountyPlugin.lower(args[0])) {
                case "add", "set", "place", "check", "info", "remove", "delete", "clear" -> {
                    return filter(visibleNames(sender), args[1]);
                }
                default -> {
                }
            }
        }
        // Amount suggestions appear only when the first word starts with "add"; the "set" and
        // "place" aliases get none.
        if (args.length == 3 && BountyPlugin.lower(args[0]).startsWith("add")) {
            return filter(List.of("100", "1k", "10k", "100k", "1m"), args[2]);
        }
        return Collections.emptyList();
    }

    private List<String> visibleNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        Player viewer = sender instanceof Player player ? player : null;
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The console sees every online player, while a player sees only those canSee()
            // allows, so hidden players aren't suggested.
            if (viewer == null || viewer.canSee(online)) {
                names.add(online.getName());
            }
        }
        for (Bounty bounty : plugin.store().all()) {
            // Online targets were handled by the loop above, including being hidden where
            // appropriate, so only offline bountied targets are added here.
            if (Bukkit.getPlayer(bounty.target()) == null) {
                names.add(bounty.targetName());
            }
        }
        return names;
    }

    private static List<String> filter(List<String> options, String typed) {
        // The match is a case-insensitive prefix but keeps the original casing: "st" matches
        // "Steve".
        String prefix = BountyPlugin.lower(typed);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (BountyPlugin.lower(option).startsWith(prefix)) {
                result.add(option);
            }
        }
        return result;
    }
}
