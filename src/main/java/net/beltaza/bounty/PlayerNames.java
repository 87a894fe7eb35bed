/*
 * Keeps two in-memory maps, one from the lower-cased name to uuid and spelling and one from uuid
 * to spelling, filled by load() from one storage namespace and updated by remember(). remember()
 * changes both maps and queues a write of a single row on the writer executor. find() and nameOf()
 * answer purely from memory and never touch storage. Writes are fire-and-forget, and the latest
 * outcome is exposed through writeFailed().
 */
package net.beltaza.bounty;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.bounty.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * An index of player names and uuids, kept in the data store so a name still
 * resolves after a restart. It does not ask Mojang, so it also works with
 * {@code online-mode=false}.
 */
public final class PlayerNames {

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;

    /** lower-case name -> the most recent spelling and uuid */
    private final Map<String, Known> byName = new ConcurrentHashMap<>();

    /** uuid -> most recent spelling, for turning a stored id back into a name */
    private final Map<UUID, String> byUuid = new ConcurrentHashMap<>();

    /**
     * Set by any failed or rejected write and cleared by the next write that succeeds; nothing
     * here retries.
     */
    private volatile boolean writeFailed;

    private static final String NS = "bounty-players";
    private static final String F_UUID = "uuid";
    private static final String F_NAME = "name";

    /** an immutable pair, so a reader never sees a uuid from one write and a name from another */
    public record Known(UUID uuid, String name) {}

    public PlayerNames(final Plugin plugin, final Storage storage, final Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    /** Read the whole index. */
    public void load() {
        // Both maps are emptied first, so calling load again acts as a full reload.
        this.byName.clear();
        this.byUuid.clear();
        int skipped = 0;

        for (final Map.Entry<String, Map<String, String>> row : this.storage.readAll(NS).entrySet()) {
            final Map<String, String> fields = row.getValue();

            final UUID uuid;
            try {
                // Only the uuid must parse; a row without a uuid field also fails and is counted
                // as skipped.
                uuid = UUID.fromString(fields.getOrDefault(F_UUID, "").trim());
            } catch (final IllegalArgumentException spoiled) {
                // nothing irreplaceable here: the entry is written again the
                // next time the player is remembered
                skipped++;
                continue;
            }

            // Without a name field the row key stands in, so the remembered spelling may then be
            // lower case.
            final String name = fields.getOrDefault(F_NAME, row.getKey());
            // keyed by the lower-case name so different spellings hit the same record
            this.byName.put(row.getKey().toLowerCase(Locale.ROOT), new Known(uuid, name));
            this.byUuid.put(uuid, name);
        }

        this.plugin.getLogger().info("Known players: " + this.byName.size()
                + (skipped > 0 ? " (" + skipped + " unreadable and skipped)" : "") + ".");
    }

    /**
     * Note a player. The record is only written when the uuid or the spelling
     * for that name has changed.
     */
    public void remember(final UUID uuid, final String name) {
        if (uuid == null || name == null || name.isEmpty()) {
            return;
        }

        // The root locale keeps lower-casing independent of the server's default locale.
        final String key = name.toLowerCase(Locale.ROOT);

        final Known previous = this.byName.get(key);
        if (previous != null && previous.uuid().equals(uuid) && previous.name().equals(name)) {
            return; // nothing changed - no point rewriting the record for it
        }

        // Both maps change before the write is queued, so lookups see the new pairing even if the
        // write later fails.
        this.byName.put(key, new Known(uuid, name));
        this.byUuid.put(uuid, name);

        final Map<String, String> fields = new LinkedHashMap<>();
        fields.put(F_UUID, uuid.toString());
        fields.put(F_NAME, name);
        queue(key, fields);
    }

    /** Exact, case-insensitive name. Null when the name is not in the index. */
    public Known find(final String name) {
        return name == null ? null : this.byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** The name a uuid is known by here, or null when it is not in the index. */
    public String nameOf(final UUID uuid) {
        return uuid == null ? null : this.byUuid.get(uuid);
    }

    public int size() {
        return this.byName.size();
    }

    /**
     * Each call queues its own write and flush; the order of rows reaching storage follows the
     * writer executor.
     */
    private void queue(final String key, final Map<String, String> fields) {
        final Runnable write = () -> {
            try {
                this.storage.write(NS, key, fields);
                this.storage.flush();
                this.writeFailed = false;
            } catch (final RuntimeException failure) {
                this.writeFailed = true;
                this.plugin.getLogger().log(Level.WARNING,
                        "Could not save the player name index", failure);
            }
        };

        try {
            this.writer.execute(write);
        } catch (final RejectedExecutionException rejected) {
            // A rejected task drops this row's write; only the flag records it.
            this.writeFailed = true;
        }
    }

    public boolean writeFailed() {
        return this.writeFailed;
    }
}
