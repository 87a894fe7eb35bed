/*
 * Asks a player for one line of chat. The asked player's next line is kept out of public chat and
 * handed to the answer on that player's scheduler; a cancel word, in any case, hands null. Past the
 * timeout, or once the player quits, the question lapses and the next line is ordinary chat.
 */
package net.beltaza.bounty;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.bounty.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/** A pending chat question per player, answered by that player's next chat line. */
public final class ChatPrompt implements Listener {
    private final Plugin plugin;
    /** Open questions by player; chat arrives off the server thread, hence the concurrent map. */
    private final Map<UUID, Question> open = new ConcurrentHashMap<>();
    private volatile List<String> cancelWords = List.of("cancel");
    private volatile long timeoutMillis = 30_000L;

    private record Question(Consumer<String> answer, long deadline) {
    }

    public ChatPrompt(Plugin plugin) {
        this.plugin = plugin;
    }

    public void configure(List<String> cancelWords, int timeoutSeconds) {
        this.cancelWords = List.copyOf(cancelWords);
        this.timeoutMillis = Math.max(1, timeoutSeconds) * 1000L;
    }

    /** A new question replaces one the player has not answered yet. */
    public void ask(Player player, Consumer<String> answer) {
        open.put(player.getUniqueId(), new Question(answer, System.currentTimeMillis() + timeoutMillis));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Question question = open.remove(player.getUniqueId());
        if (question == null || System.currentTimeMillis() > question.deadline()) {
            return;
        }
        event.setCancelled(true);
        String text = event.getMessage().trim();
        boolean cancelled = cancelWords.stream().anyMatch(text::equalsIgnoreCase);
        // The answer opens menus, which only the player's own thread may do.
        Scheduler.atEntity(plugin, player, () -> question.answer().accept(cancelled ? null : text));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        open.remove(event.getPlayer().getUniqueId());
    }
}
