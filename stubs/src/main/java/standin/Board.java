/* Stand-in for the server's main scoreboard: its teams and their entries. */
package standin;

import java.util.*;
import org.bukkit.ChatColor;
import org.bukkit.scoreboard.*;

// Not thread-safe, like Bukkit's: scoreboards belong to the server thread.
final class Board implements Scoreboard {
    private final Map<String, BoardTeam> teams = new LinkedHashMap<>();

    @Override public Team getTeam(String name) { return teams.get(name); }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        BoardTeam team = new BoardTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(team -> team.entries.contains(entry)).findFirst().orElse(null);
    }

    private final class BoardTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private ChatColor color = ChatColor.RESET;

        BoardTeam(String name) { this.name = name; }

        // Bukkit refuses any use of a team once it is unregistered.
        private BoardTeam live() {
            if (teams.get(name) != this) throw new IllegalStateException("Unregistered scoreboard component");
            return this;
        }

        // An entry is in one team at most, so joining this one leaves the other.
        @Override
        public void addEntry(String entry) {
            live();
            teams.values().forEach(team -> team.entries.remove(entry));
            entries.add(entry);
        }

        @Override public boolean removeEntry(String entry) { return live().entries.remove(entry); }
        @Override public Set<String> getEntries() { return new LinkedHashSet<>(live().entries); }

        @Override
        public void unregister() {
            teams.remove(live().name);
            entries.clear();
        }

        @Override public void setColor(ChatColor color) { live().color = color; }
        @Override public ChatColor getColor() { return live().color; }

        // Nothing in the stand-in fights or turns invisible.
        @Override public void setAllowFriendlyFire(boolean enabled) { live(); }
        @Override public void setCanSeeFriendlyInvisibles(boolean enabled) { live(); }
    }
}
