/* Stand-in for Bukkit's Team: a scoreboard team with entries and a colour. */
package org.bukkit.scoreboard;

import java.util.Set;
import org.bukkit.ChatColor;

public interface Team {
    void addEntry(String entry);
    boolean removeEntry(String entry);
    Set<String> getEntries();
    void unregister();
    void setColor(ChatColor color);
    ChatColor getColor();
    void setAllowFriendlyFire(boolean enabled);
    void setCanSeeFriendlyInvisibles(boolean enabled);
}
