/*
 * Keeps qualifying bountied players glowing. A qualifying pot is positive and at least
 * glow.min-amount. Every second, refresh() renews a short, invisible GLOWING effect on each
 * qualifying player, or releases it, so the glow lapses by itself if renewals stop. leases records
 * which effects this class placed, and onPotion forgets a lease when anything else changes the
 * effect. When Scheduler.folia() is false, refreshTeams() also maintains one owned team per
 * distinct scoreboard in use to colour the glow. stop() cancels the timer and undoes both.
 */
package net.beltaza.bounty;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.bounty.lib.platform.Players;
import net.beltaza.bounty.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Optional target highlighting. Each bountied player gets a short, hidden GLOWING lease that is
 * renewed every second while the bounty qualifies. On non-Folia servers without TAB the glow color
 * comes from a scoreboard team this plugin registers itself; otherwise the color is exposed through
 * a placeholder for TAB.
 */
final class BountyGlow implements Listener {
    /**
     * 40 ticks is twice the 20-tick refresh period, so one late run doesn't make the glow flicker,
     * and a halted timer leaves at most two seconds of glow.
     */
    private static final int LEASE_TICKS = 40;
    private final BountyPlugin plugin;
    private final Set<UUID> leases = ConcurrentHashMap.newKeySet();
    /**
     * Set to true around this class's own add and remove calls, so onPotion, running on the same
     * thread, ignores the events those calls fire.
     */
    private final ThreadLocal<Boolean> changing = ThreadLocal.withInitial(() -> false);
    /**
     * Keyed by identity, since each scoreboard object is a separate board; players with private
     * scoreboards each get their own team.
     */
    private final Map<Scoreboard, OwnedTeam> teams = new IdentityHashMap<>();
    /**
     * The random suffix keeps the name at 14 characters and makes a clash with another plugin's
     * team unlikely.
     */
    private final String teamName = "skbg" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    private volatile boolean running = true;
    private volatile boolean enabled;
    private volatile ChatColor color = ChatColor.RED;
    private volatile double minAmount;
    private Scheduler.Task task;

    private static final class OwnedTeam {
        final Team team;
        final Set<String> entries = new HashSet<>();
        OwnedTeam(Team team) { this.team = team; }
    }

    BountyGlow(BountyPlugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        configure(plugin.config().yaml());
        // The first run comes after 1 tick, then every 20 ticks, which is one second at normal
        // tick rate.
        task = Scheduler.timer(plugin, this::refresh, 1L, 20L);
    }

    void configure(ConfigurationSection config) {
        enabled = config.getBoolean("glow.enabled", false);
        // A negative minimum is clamped to 0, but glows() still requires an amount above zero.
        minAmount = Math.max(0D, config.getDouble("glow.min-amount", 0D));
        String name = config.getString("glow.color", "RED");
        try {
            ChatColor parsed = ChatColor.valueOf(name.trim().toUpperCase(Locale.ROOT));
            // Formatting codes such as BOLD parse as ChatColor values but are not colours, so they
            // fall back to RED like unknown names.
            if (!parsed.isColor()) throw new IllegalArgumentException();
            color = parsed;
        } catch (IllegalArgumentException invalid) {
            color = ChatColor.RED;
            plugin.getLogger().warning("Invalid glow.color '" + name + "'; using RED. Use one of the 16 named Minecraft colors.");
        }
        if (enabled && (usesTab() || Scheduler.folia())) {
            plugin.getLogger().info("Bounty glow: append %skbounty_glow_color% to TAB's tagprefix for the configured color. Existing teams are preserved.");
        }
    }

    /** TAB placeholder: active only while this bountied player is currently a glow target. */
    String colorFor(UUID uuid) {
        return running && enabled && glows(uuid) ? color.toString() : "";
    }

    private boolean glows(UUID uuid) {
        double amount = plugin.store().amountOn(uuid);
        return amount > 0D && amount >= minAmount;
    }

    private boolean usesTab() {
        return Bukkit.getPluginManager().isPluginEnabled("TAB");
    }

    private void refresh() {
        // After glow is disabled, runs continue until the leases and teams are cleaned up, then
        // stop doing work.
        if (!running || (!enabled && leases.isEmpty() && teams.isEmpty())) return;
        Players.each(plugin, player -> {
            if (!running || !player.isOnline()) return;
            if (enabled && !player.isDead() && glows(player.getUniqueId())) renew(player);
            else release(player);
        });
        if (!Scheduler.folia()) refreshTeams();
    }

    private void renew(Player player) {
        UUID id = player.getUniqueId();
        PotionEffect current = player.getPotionEffect(PotionEffectType.GLOWING);
        if (current != null && !leases.contains(id)) return; // Respect an existing player/beacon/command effect.
        // The effect was ours but no longer fits the lease shape, for example because something
        // lengthened it, so ownership is dropped without touching it.
        if (current != null && !isLease(current)) { leases.remove(id); return; }
        changing.set(true);
        try {
            // The lease is amplifier 0, 40 ticks, and not ambient, with no particles and no icon,
            // which is the exact shape isLease() recognises. It is tracked only if the server
            // accepted it.
            if (player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, LEASE_TICKS,
                    0, false, false, false))) leases.add(id);
            else leases.remove(id);
        } finally {
            changing.remove();
        }
    }

    private static boolean isLease(PotionEffect effect) {
        // A lease is recognised by its shape: amplifier 0, 0 to 40 ticks remaining, and no ambient
        // flag, particles or icon.
        return effect.getAmplifier() == 0 && effect.getDuration() <= LEASE_TICKS
                && effect.getDuration() >= 0 && !effect.isAmbient() && !effect.hasParticles()
                && !effect.hasIcon();
    }

    private void release(Player player) {
        // Only an effect this class owns is removed, and only while it still has the lease shape.
        if (!leases.remove(player.getUniqueId())) return;
        PotionEffect current = player.getPotionEffect(PotionEffectType.GLOWING);
        if (current == null || !isLease(current)) return;
        changing.set(true);
        try { player.removePotionEffect(PotionEffectType.GLOWING); }
        finally { changing.remove(); }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotion(EntityPotionEffectEvent event) {
        // Changes made by this class are filtered out by the thread-local flag.
        if (event.getModifiedType() != PotionEffectType.GLOWING || changing.get()) return;
        // A CHANGED action without override keeps the lease; any other outside change drops it.
        if (event.getAction() == EntityPotionEffectEvent.Action.CHANGED && !event.isOverride()) return;
        // Once the lease is forgotten, renew() respects the outside effect until it ends, then
        // grants a fresh lease.
        leases.remove(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // A lease is released on quit so the glow isn't left on the departing player.
        release(event.getPlayer());
    }

    private void refreshTeams() {
        // When the feature is off or the placeholder route applies, every owned team is
        // dismantled.
        if (!enabled || usesTab()) { clearTeams(); return; }
        Set<String> desired = new HashSet<>();
        Set<Scoreboard> boards = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            boards.add(player.getScoreboard());
            if (!player.isDead() && glows(player.getUniqueId())) desired.add(player.getName());
        }
        Iterator<Map.Entry<Scoreboard, OwnedTeam>> iterator = teams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Scoreboard, OwnedTeam> entry = iterator.next();
            // Teams on scoreboards no online player uses are discarded, and so is every team when
            // nobody qualifies.
            if (!boards.contains(entry.getKey()) || desired.isEmpty()) {
                discard(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }
        if (desired.isEmpty()) return;
        for (Scoreboard board : boards) {
            OwnedTeam owned = teams.get(board);
            Team existing = board.getTeam(teamName);
            // If the board's team under this name is no longer ours, because it was unregistered
            // or replaced, the record is forgotten.
            if (owned != null && !owned.team.equals(existing)) { teams.remove(board); owned = null; }
            if (owned == null) {
                if (existing != null) continue; // Something else owns this exact name; leave it alone.
                Team created = board.registerNewTeam(teamName);
                owned = new OwnedTeam(created);
                owned.team.setAllowFriendlyFire(true);
                owned.team.setCanSeeFriendlyInvisibles(false);
                teams.put(board, owned);
            }
            owned.team.setColor(color);
            for (String entry : Set.copyOf(owned.entries)) {
                // An entry that is still wanted and still in our team is kept. Otherwise it leaves
                // our team if still present and is forgotten either way.
                if (desired.contains(entry) && owned.team.equals(board.getEntryTeam(entry))) continue;
                if (owned.team.equals(board.getEntryTeam(entry))) owned.team.removeEntry(entry);
                owned.entries.remove(entry);
            }
            for (String name : desired) {
                // Only players without any team on this board are added, so membership in another
                // team, and its colour, takes precedence.
                if (board.getEntryTeam(name) == null) { owned.team.addEntry(name); owned.entries.add(name); }
            }
        }
    }

    private void discard(Scoreboard board, OwnedTeam owned) {
        // If the name now resolves to a different team, that team is left alone.
        if (!owned.team.equals(board.getTeam(teamName))) return;
        for (String entry : owned.entries) owned.team.removeEntry(entry);
        // The team is unregistered only when empty, so entries that others added keep it alive.
        if (owned.team.getEntries().isEmpty()) owned.team.unregister();
    }

    private void clearTeams() {
        teams.forEach(this::discard);
        teams.clear();
    }

    void stop() {
        running = false;
        if (task != null) task.cancel();
        if (!Scheduler.folia()) {
            // Explicit release happens only off Folia; otherwise leases lapse within 40 ticks once
            // the timer stops.
            for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) release(player);
            clearTeams();
        }
        leases.clear();
    }
}
