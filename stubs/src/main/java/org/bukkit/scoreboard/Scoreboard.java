/* Stand-in for Bukkit's Scoreboard: only its teams. */
package org.bukkit.scoreboard;

public interface Scoreboard {
    Team getTeam(String name);
    Team registerNewTeam(String name);
    Team getEntryTeam(String entry);
}
