/* Stand-in server console: starts the server with one plugin and plays lines from standard input (or a test). */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.potion.*;
import org.bukkit.scoreboard.Team;

public final class Console {
    private final StandInServer server;

    // A line the console cannot make sense of: printed back as "(?) <line>".
    private static final class Bad extends RuntimeException { }

    private Console(StandInServer server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        boolean vault = true;
        boolean tab = false;
        List<String> rest = new ArrayList<>();
        for (String arg : args) {
            switch (arg) {
                case "--no-vault" -> vault = false;
                case "--tab" -> tab = true;
                default -> rest.add(arg);
            }
        }
        if (rest.isEmpty() || rest.size() > 2) {
            System.err.println("usage: java -jar stand-in-server.jar [--no-vault] [--tab] <plugin jar> [<folder>]");
            System.exit(2);
        }
        URL jar = Path.of(rest.get(0)).toUri().toURL();
        // The plugin's loader sees the stand-in's classes (the API) through its parent.
        ClassLoader loader = new URLClassLoader(new URL[] {jar}, Console.class.getClassLoader());
        run(Path.of(rest.size() > 1 ? rest.get(1) : "run"), loader, vault, tab,
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        // The plugin's own threads must not keep the process alive.
        System.exit(0);
    }

    // Plays standard input, or a test's lines, from start to stop.
    public static void run(Path serverDir, ClassLoader pluginLoader, boolean vault, boolean tab, BufferedReader in,
            PrintStream out) throws IOException {
        Console console = start(serverDir, pluginLoader, vault, tab, out);
        try {
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
                console.line(line);
            }
        } finally {
            console.stop();
        }
    }

    // The entry point for tests: their own class loader (holding plugin.yml), folder, flags and stream.
    public static Console start(Path serverDir, ClassLoader pluginLoader, boolean vault, boolean tab, PrintStream out) {
        StandInServer server = new StandInServer(serverDir, out);
        Bukkit.setServer(server);
        server.start(pluginLoader, vault, tab);
        return new Console(server);
    }

    // One line, then one tick.
    public void line(String line) {
        handle(line);
        // A real server ticks twenty times a second whatever is typed; here the clock moves only
        // after a line or during wait.
        server.scheduler.tick();
    }

    public void stop() {
        server.stop();
    }

    private void handle(String line) {
        try {
            // Only leading blanks go: a trailing space matters to tab completion.
            if (!line.isBlank()) command(line.stripLeading());
        } catch (Bad | NumberFormatException unclear) {
            server.print("(?) " + line);
        } catch (Exception failure) {
            // One broken line never ends the session.
            server.getLogger().log(Level.SEVERE, "The line '" + line + "' failed", failure);
        }
    }

    private void command(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        if (line.startsWith("/")) {
            server.dispatch(server.console, line.substring(1));
            return;
        }
        switch (w[0]) {
            case "join" -> {
                if (server.online(arg(w, 1)) != null || w.length > 3 || w.length == 3 && !w[2].equals("op")) {
                    throw new Bad();
                }
                server.join(w[1], w.length == 3);
            }
            case "quit" -> server.quit(player(arg(w, 1)));
            case "click" -> click(player(arg(w, 1)), Integer.parseInt(arg(w, 2)));
            case "inv" -> inventory(player(arg(w, 1)));
            case "kill" -> player(arg(w, 1)).die(w.length > 2 ? player(w[2]) : null);
            case "tab" -> {
                CommandSender sender = arg(w, 1).equals("console") ? server.console : player(w[1]);
                String text = after(line, 2);
                List<String> found = server.complete(sender, text.startsWith("/") ? text.substring(1) : text);
                server.print("(tab)" + (found.isEmpty() ? "" : " " + String.join(", ", found)));
            }
            case "money" -> {
                OfflinePlayer who = known(arg(w, 1));
                if (w.length > 2) server.bank.set(who.getUniqueId(), Double.parseDouble(w[2]));
                server.print("(money) " + w[1] + " " + Bank.text(server.bank.balance(who.getUniqueId())));
            }
            case "money-cap" -> server.bank.cap = Double.parseDouble(arg(w, 1));
            case "perm" -> {
                if (w.length != 4 || !w[3].equals("true") && !w[3].equals("false")) throw new Bad();
                server.grant(w[1], w[2], Boolean.parseBoolean(w[3]));
            }
            case "papi" -> server.print("(papi) " + server.papi.fill(known(arg(w, 1)), after(line, 2)));
            case "glow" -> {
                StandInPlayer player = player(arg(w, 1));
                PotionEffect glow = player.getPotionEffect(PotionEffectType.GLOWING);
                Team team = server.board.getEntryTeam(player.getName());
                server.print(glow == null ? "(glow) none" : "(glow) " + glow.getDuration() + " ticks, team "
                        + (team == null ? "none" : team.getColor().name()));
            }
            case "wait" -> waitFor(Double.parseDouble(arg(w, 1)));
            default -> {
                int colon = line.indexOf(':');
                if (colon < 1 || line.substring(0, colon).contains(" ")) throw new Bad();
                StandInPlayer player = player(line.substring(0, colon));
                String text = line.substring(colon + 1).strip();
                if (text.startsWith("/")) {
                    server.dispatch(player, text.substring(1));
                } else if (!text.isEmpty()) {
                    server.chat(player, text);
                }
            }
        }
    }

    private static String arg(String[] words, int index) {
        if (index >= words.length) throw new Bad();
        return words[index];
    }

    // The rest of the line after some words, trailing spaces kept.
    private static String after(String line, int words) {
        String rest = line;
        for (int i = 0; i < words; i++) {
            int space = rest.indexOf(' ');
            if (space < 0) return "";
            rest = rest.substring(space + 1);
        }
        return rest;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.online(name);
        if (player == null) throw new Bad();
        return player;
    }

    // The record's accessors are OfflinePlayer's getters.
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer { }

    // Online, or seen this run, or else a player with that name's offline uuid.
    private OfflinePlayer known(String name) {
        StandInPlayer seen = server.seen(name);
        return seen != null ? seen : new Offline(StandInServer.offlineId(name), name);
    }

    // A left click as the client sends it; unless cancelled, the item comes out of the slot onto the cursor.
    private void click(StandInPlayer player, int raw) {
        InventoryView view = player.getOpenInventory();
        if (raw < 0 || raw >= view.getTopInventory().getSize() + view.getBottomInventory().getSize()) throw new Bad();
        InventoryClickEvent event = new InventoryClickEvent(view, raw, ClickType.LEFT);
        server.callEvent(event);
        Inventory clicked = event.getClickedInventory();
        // No cursor item is kept, unlike the server: an uncancelled click on a filled slot just
        // empties it.
        if (!event.isCancelled() && clicked.getItem(event.getSlot()) != null) clicked.setItem(event.getSlot(), null);
    }

    private void inventory(StandInPlayer player) {
        StandInInventory open = player.openMenu();
        server.print("(inventory) " + (open == null ? "none" : open.title));
        for (int slot = 0; open != null && slot < open.getSize(); slot++) {
            ItemStack item = open.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String name = meta.getDisplayName() == null ? "" : meta.getDisplayName();
            StringBuilder text = new StringBuilder("  " + slot + ": " + item.getType() + " '" + name + "'");
            if (meta.getLore() != null && !meta.getLore().isEmpty()) {
                text.append(" lore: ").append(String.join(" / ", meta.getLore()));
            }
            if (meta instanceof SkullMeta skull && skull.getOwnerProfile() != null
                    && skull.getOwnerProfile().getTextures().getSkin() != null) {
                text.append(" skin: ").append(skull.getOwnerProfile().getTextures().getSkin());
            }
            server.print(text.toString());
        }
    }

    // Real time, 20 ticks a second.
    private void waitFor(double seconds) throws InterruptedException {
        long ticks = Math.round(seconds * 20);
        long start = System.nanoTime();
        for (long i = 1; i <= ticks; i++) {
            long sleep = start + i * 50_000_000L - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            server.scheduler.tick();
        }
    }
}
