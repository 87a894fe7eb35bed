/* Stand-in for Bukkit's Player API: an online player as entity, offline player and command sender. */
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.*;
import org.bukkit.potion.*;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends Entity, OfflinePlayer, CommandSender {
    boolean isOnline();
    boolean isOp();
    boolean canSee(Player player);
    Scoreboard getScoreboard();
    void playSound(Entity entity, String sound, float volume, float pitch);
    Spigot spigot();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    InventoryView getOpenInventory();
    boolean addPotionEffect(PotionEffect effect);
    PotionEffect getPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    Player getKiller();

    // Spigot's extra API; the base class throws, as Spigot's does, until a server overrides it.
    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
