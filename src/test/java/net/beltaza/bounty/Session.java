/*
 * Test helper: one stand-in server session with this plugin loaded from the test class path, as
 * the console runs it. Settings are changed in plugins/SKBounty/settings.yml before the start, the
 * console lines are fed in, and everything the session printed comes back.
 */
package net.beltaza.bounty;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;

final class Session {
    final Path dir;
    boolean vault = true;
    boolean tab;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Console console;

    Session(Path dir) {
        this.dir = dir;
    }

    File data(String name) {
        return dir.resolve("plugins/SKBounty/" + name).toFile();
    }

    /** Sets a key of settings.yml, which starts as the bundled copy. */
    Session set(String key, Object value) throws IOException {
        File file = data("settings.yml");
        YamlConfiguration yaml = file.exists() ? YamlConfiguration.loadConfiguration(file)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(Objects.requireNonNull(
                        Session.class.getClassLoader().getResourceAsStream("settings.yml")), StandardCharsets.UTF_8));
        yaml.set(key, value);
        yaml.save(file);
        return this;
    }

    /** Runs the lines from start to stop and returns the output, colour codes removed. */
    String run(String... lines) {
        return plain(raw(lines));
    }

    String raw(String... lines) {
        start(lines);
        stop();
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Starts the server and runs the lines; the session stays open for more. */
    void start(String... lines) {
        bytes.reset();
        console = Console.start(dir, Session.class.getClassLoader(), vault, tab,
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        lines(lines);
    }

    void lines(String... lines) {
        for (String line : lines) {
            console.line(line);
        }
    }

    /** Runs the lines, stops the server and returns the whole session's output, colour codes removed. */
    String stop(String... lines) {
        lines(lines);
        console.stop();
        return plain(bytes.toString(StandardCharsets.UTF_8));
    }

    static String plain(String text) {
        return text.replaceAll("&(x(&[0-9a-f]){6}|[0-9a-fk-or])", "");
    }

    /** The uuid the stand-in gives a player of that name. */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a storage row for a bounty, as the store writes it. */
    void bounty(YamlConfiguration storage, String name, double amount, long updated) {
        String row = "bounty." + uuid(name);
        storage.set(row + ".name", name);
        storage.set(row + ".amount", String.valueOf(amount));
        storage.set(row + ".created-at", String.valueOf(updated));
        storage.set(row + ".updated-at", String.valueOf(updated));
        storage.set(row + ".last-setter-name", "Setter");
    }

    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing: " + part + "\n" + out);
        }
    }

    static void lacks(String out, String... parts) {
        for (String part : parts) {
            assertFalse(out.contains(part), () -> "unexpected: " + part + "\n" + out);
        }
    }

    static int count(String out, String part) {
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    String read(String name) throws IOException {
        return Files.readString(data(name).toPath());
    }
}
