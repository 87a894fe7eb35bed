/* Stand-in for CraftBukkit's player: chat, permissions, an open inventory, potion effects and deaths. */
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.net.URL;
import java.util.*;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.entity.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityPotionEffectEvent.Action;
import org.bukkit.event.entity.EntityPotionEffectEvent.Cause;
import org.bukkit.inventory.*;
import org.bukkit.potion.*;
import org.bukkit.scoreboard.Scoreboard;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    final URL skin;
    private final StandInInventory own = new StandInInventory(null, 36, "Inventory");
    private final StandInInventory crafting = new StandInInventory(null, 5, "Crafting");
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private volatile StandInInventory open;
    private volatile boolean online = true;
    private volatile boolean dead;
    private volatile Player killer;

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            tell(position == ChatMessageType.ACTION_BAR ? "(action bar) " + text : text);
        }
    };

    StandInPlayer(StandInServer server, String name, UUID id, boolean op, URL skin) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.op = op;
        this.skin = skin;
    }

    // The record's accessors are InventoryView's getters.
    private record View(Inventory getTopInventory, Inventory getBottomInventory) implements InventoryView { }

    // What the client shows; nothing once the player has left.
    void tell(String text) {
        if (online) server.print("[" + name + "] " + text);
    }

    void left() {
        open = null;
        online = false;
    }

    StandInInventory openMenu() { return open; }
    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { tell(message); }
    @Override public boolean hasPermission(String permission) { return server.permitted(this, permission); }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isDead() { return dead; }

    @Override
    public EntityScheduler getScheduler() {
        // Throws in this stub, whereas Paper gives every entity a working scheduler, on Folia or
        // not.
        throw new UnsupportedOperationException("the stand-in is not Folia");
    }

    /**
     * Always true here, while Bukkit answers false for a player hidden with hidePlayer.
     */
    @Override public boolean canSee(Player player) { return true; }
    @Override public Scoreboard getScoreboard() { return server.board; }

    @Override
    public void playSound(Entity entity, String sound, float volume, float pitch) {
        tell("(sound) " + sound + " " + volume + " " + pitch);
    }

    @Override public Spigot spigot() { return spigot; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Unlike Bukkit, opening fires no InventoryOpenEvent and no InventoryCloseEvent for a menu
        // it replaces, and an inventory of any other class fails the cast.
        open = (StandInInventory) inventory;
        tell("(opens) " + open.title);
        return getOpenInventory();
    }

    @Override
    public void closeInventory() {
        // Closing fires no InventoryCloseEvent in this stub, unlike Bukkit.
        if (open != null) {
            open = null;
            tell("(closes)");
        }
    }

    // Never null: with no menu open the player looks at their own crafting grid.
    @Override
    public InventoryView getOpenInventory() {
        StandInInventory top = open;
        return top == null ? new View(crafting, own) : new View(top, own);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = getPotionEffect(effect.getType());
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, effect,
                old == null ? Action.ADDED : Action.CHANGED, old != null);
        server.callEvent(event);
        if (event.isCancelled()) return false;
        synchronized (effects) { effects.put(effect.getType(), effect); }
        return true;
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        synchronized (effects) { return effects.get(type); }
    }

    @Override public void removePotionEffect(PotionEffectType type) { drop(type, Cause.PLUGIN, Action.REMOVED); }

    // Fires the event on the calling thread, then drops the effect unless a handler cancelled it.
    private void drop(PotionEffectType type, Cause cause, Action action) {
        PotionEffect old = getPotionEffect(type);
        if (old == null) return;
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, null, action, false);
        server.callEvent(event);
        if (!event.isCancelled() || cause == Cause.EXPIRATION) {
            synchronized (effects) { effects.remove(type, old); }
        }
    }

    // One tick: every effect loses a tick; one reaching 0 expires. Negative durations are infinite.
    void tickEffects() {
        List<PotionEffectType> expired = new ArrayList<>();
        synchronized (effects) {
            for (Map.Entry<PotionEffectType, PotionEffect> entry : effects.entrySet()) {
                PotionEffect e = entry.getValue();
                if (e.getDuration() < 0) continue;
                if (e.getDuration() <= 1) {
                    expired.add(entry.getKey());
                } else {
                    entry.setValue(new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier(), e.isAmbient(),
                            e.hasParticles(), e.hasIcon()));
                }
            }
        }
        expired.forEach(type -> drop(type, Cause.EXPIRATION, Action.REMOVED));
    }

    @Override public Player getKiller() { return killer; }

    // Dies and respawns at once: death event, effects cleared, menu closed.
    void die(Player by) {
        dead = true;
        killer = by;
        server.callEvent(new PlayerDeathEvent(this));
        List<PotionEffectType> types;
        synchronized (effects) { types = List.copyOf(effects.keySet()); }
        types.forEach(type -> drop(type, Cause.DEATH, Action.CLEARED));
        closeInventory();
        dead = false;
    }

    // As CraftPlayer: the same player whatever object stands for them.
    @Override public boolean equals(Object other) { return other instanceof Player p && id.equals(p.getUniqueId()); }
    @Override public int hashCode() { return id.hashCode(); }
}
