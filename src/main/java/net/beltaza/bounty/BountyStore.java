/*
 * Holds every bounty in a map keyed by target uuid, answers board queries from per-sort-mode
 * snapshots, and persists changes through Storage under one namespace. Every mutator updates
 * byTarget, records the target in changed or removed, and clears the sorted cache, all under the
 * object lock. load() must run first: it imports the old YAML file once, then parses each stored
 * row and parks the rows it cannot parse in unreadable. save() copies the pending delta under the
 * lock, clears the markers, and either hands the write to the writer executor or runs it inline. A
 * failed or rejected write sets writeFailed, so the next save rewrites everything, and its
 * deletions are marked again.
 */
package net.beltaza.bounty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.bounty.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * All bounties, in memory, backed by the generic storage.
 *
 * <ul>
 *   <li><b>Never throws away what it does not understand.</b> A record whose
 *       key or stored amount cannot be parsed is kept out of the board, left
 *       on disk untouched, and written back exactly as it was read on a full
 *       save, so an operator can repair it.</li>
 *   <li>Keeps a sorted snapshot per sort mode, so opening a menu does not
 *       re-sort every entry each time.</li>
 * </ul>
 */
public final class BountyStore {

    /**
     * Storage namespace shared by load, save, write and the migration; every bounty row lives
     * under it, keyed by the target uuid in string form.
     */
    private static final String NS = "bounty";

    /**
     * Field names of a stored row; load reads them, save writes them, and the migration writes the
     * same set so imported rows parse like native ones.
     */
    private static final String F_NAME = "name";
    private static final String F_AMOUNT = "amount";
    private static final String F_CREATED = "created-at";
    private static final String F_UPDATED = "updated-at";
    private static final String F_SETTER = "last-setter";
    private static final String F_SETTER_NAME = "last-setter-name";

    private final Plugin plugin;
    private final Storage storage;
    /**
     * Runs the asynchronous part of save(); a rejected submission is recorded through writeFailed
     * rather than retried.
     */
    private final Executor writer;

    /**
     * The board itself, one mutable Bounty per target; only the synchronized methods and the
     * locked block in save touch it.
     */
    private final Map<UUID, Bounty> byTarget = new HashMap<>();

    /** cache per sort mode - rebuilt whenever the set changes, reused while it does not */
    private final Map<SortMode, List<Bounty>> sorted = new EnumMap<>(SortMode.class);

    /** records that were on disk but could not be read - preserved as read */
    private final Map<String, Map<String, String>> unreadable = new LinkedHashMap<>();

    /** what changed since the last save, so a save writes the delta not everything */
    private final Set<UUID> changed = new LinkedHashSet<>();
    /**
     * Ids deleted since the last save, kept as strings because Storage is keyed by strings; raise
     * and restore take an id back out so a re-added target is written, not deleted.
     */
    private final Set<String> removed = new LinkedHashSet<>();

    /**
     * Volatile because write() may set it on the writer thread while save() reads it on the
     * caller's thread.
     */
    private volatile boolean writeFailed;

    public BountyStore(final Plugin plugin, final Storage storage, final Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    // ------------------------------------------------------------------ //
    // reads
    // ------------------------------------------------------------------ //

    /**
     * The bounty board in the requested order, as an immutable snapshot that is
     * cached until the next change.
     */
    public synchronized List<Bounty> view(final SortMode mode) {
        // A hit returns the same list object until a mutation clears the map, so repeated menu
        // opens cost one lookup.
        final List<Bounty> cached = this.sorted.get(mode);
        if (cached != null) {
            return cached;
        }

        // The values are copied before sorting so the map is untouched, and List.copyOf makes the
        // cached snapshot unmodifiable, so a caller cannot alter what later callers receive.
        final List<Bounty> fresh = new ArrayList<>(this.byTarget.values());
        fresh.sort(mode.comparator());
        final List<Bounty> frozen = List.copyOf(fresh);
        this.sorted.put(mode, frozen);
        return frozen;
    }

    public synchronized Bounty get(final UUID target) {
        return this.byTarget.get(target);
    }

    /**
     * Returns 0 rather than null for a target without a bounty, so callers can add to it directly.
     */
    public synchronized double amountOn(final UUID target) {
        final Bounty bounty = this.byTarget.get(target);
        return bounty == null ? 0 : bounty.amount();
    }

    public synchronized int size() {
        return this.byTarget.size();
    }

    public synchronized double totalValue() {
        double sum = 0;
        for (final Bounty bounty : this.byTarget.values()) {
            sum += bounty.amount();
        }
        return sum;
    }

    /** 1-based rank on the highest-bounty board, 0 when the target has none */
    public synchronized int rankOf(final UUID target) {
        // Checked first so a target without a bounty returns 0 without building or scanning the
        // snapshot.
        if (!this.byTarget.containsKey(target)) {
            return 0;
        }
        // Reuses the cached snapshot; calling view re-enters this object's monitor, which Java
        // allows. Example: if the HIGHEST comparator puts the target at index 1, the method
        // returns 2.
        final List<Bounty> ranked = view(SortMode.HIGHEST);
        for (int index = 0; index < ranked.size(); index++) {
            if (ranked.get(index).target().equals(target)) {
                return index + 1;
            }
        }
        return 0;
    }

    /**
     * An unmodifiable copy, so a caller can iterate it while the store keeps changing.
     */
    public synchronized Collection<Bounty> all() {
        return List.copyOf(this.byTarget.values());
    }

    public synchronized int unreadableCount() {
        return this.unreadable.size();
    }

    // ------------------------------------------------------------------ //
    // writes - each mutation updates the map and marks the delta
    // ------------------------------------------------------------------ //

    public synchronized Bounty raise(final UUID target, final String targetName,
                                     final double amount, final UUID setter, final String setterName) {
        // A new bounty gets the same time as created and updated; an existing one is updated
        // through its own raise method and stays the same object in the map.
        Bounty bounty = this.byTarget.get(target);
        if (bounty == null) {
            final long now = System.currentTimeMillis();
            bounty = new Bounty(target, targetName, amount, now, now, setter, setterName);
            this.byTarget.put(target, bounty);
        } else {
            bounty.raise(amount, targetName, setter, setterName);
        }

        // Marked changed and un-removed together: a claim followed by a raise before the next save
        // ends up as a write, not a delete.
        this.changed.add(target);
        this.removed.remove(target.toString());
        // The new bounty takes the place of an unreadable row of the same target, so a full save
        // does not write the stale fields back over it.
        this.unreadable.remove(target.toString());
        // Every sort mode is dropped at once, because any mutation can change the order of any
        // mode.
        this.sorted.clear();
        return bounty;
    }

    /** removes the bounty and returns it, or null when there was none */
    public synchronized Bounty claim(final UUID target) {
        // A missing target returns null and leaves the delta alone.
        final Bounty bounty = this.byTarget.remove(target);
        if (bounty == null) {
            return null;
        }

        // Dropped from changed so the next save does not write a row it is also deleting.
        this.changed.remove(target);
        this.removed.add(target.toString());
        this.sorted.clear();
        return bounty;
    }

    /**
     * Identical to claim, so a plain removal is also marked for deletion.
     */
    public synchronized Bounty remove(final UUID target) {
        return claim(target);
    }

    /** puts a bounty back, adding its amount to any bounty the target has by now */
    public synchronized void restore(final Bounty bounty) {
        // If the target has a new bounty by now, the restored amount is added onto it (a restored
        // 50 onto a fresh 20 gives 70), and the restored object itself is not stored.
        final Bounty existing = this.byTarget.get(bounty.target());
        if (existing == null) {
            this.byTarget.put(bounty.target(), bounty);
        } else {
            existing.raise(bounty.amount(), bounty.targetName(), bounty.lastSetter(), bounty.lastSetterName());
        }
        this.changed.add(bounty.target());
        this.removed.remove(bounty.target().toString());
        this.sorted.clear();
    }

    // ------------------------------------------------------------------ //
    // load / save
    // ------------------------------------------------------------------ //

    public synchronized void load() {
        // Everything is reset first, so a reload never mixes old in-memory state or stale delta
        // markers with what is read.
        this.byTarget.clear();
        this.sorted.clear();
        this.unreadable.clear();
        this.changed.clear();
        this.removed.clear();

        // Runs before readAll, so freshly imported rows are parsed in this same pass.
        migrateOldFile();

        for (final Map.Entry<String, Map<String, String>> row : this.storage.readAll(NS).entrySet()) {
            final Map<String, String> fields = row.getValue();

            final UUID target;
            final double amount;
            try {
                // One catch covers both parses, because NumberFormatException extends
                // IllegalArgumentException; a bad key, a bad amount and a missing amount field all
                // land in unreadable.
                target = UUID.fromString(row.getKey());
                amount = Double.parseDouble(fields.getOrDefault(F_AMOUNT, "").trim());
            } catch (final IllegalArgumentException unreadable) {
                // Not deleted. Money was paid for this entry, so the operator
                // gets to look at it instead of it silently going missing.
                this.unreadable.put(row.getKey(), new LinkedHashMap<>(fields));
                continue;
            }

            // NaN, infinite, zero and negative amounts are skipped, but unlike parse failures they
            // are not kept in unreadable, so a full save neither rewrites nor deletes their rows.
            if (!Double.isFinite(amount) || amount <= 0) {
                continue;
            }

            // Missing or malformed timestamps fall back, updated to now and created to updated, so
            // a row that has only updated-at gets a created value equal to it.
            final long updated = number(fields.get(F_UPDATED), System.currentTimeMillis());
            final long created = number(fields.get(F_CREATED), updated);

            // Missing names become a question mark and a bad setter id becomes null, so a partial
            // row still loads.
            this.byTarget.put(target, new Bounty(
                    target,
                    fields.getOrDefault(F_NAME, "?"),
                    amount,
                    created,
                    updated,
                    uuid(fields.get(F_SETTER)),
                    fields.getOrDefault(F_SETTER_NAME, "?")));
        }

        this.plugin.getLogger().info("Loaded " + this.byTarget.size() + " bounties"
                + (this.unreadable.isEmpty() ? "" : " (" + this.unreadable.size()
                + " unreadable - kept untouched, not deleted)") + ".");

        if (!this.unreadable.isEmpty()) {
            this.plugin.getLogger().warning("Those entries stay in the data store and are never deleted. "
                    + "Money was paid for them, so repair them by hand rather than letting the plugin guess.");
        }
    }

    /**
     * A lenient parse for optional ids: null, empty or malformed input gives null instead of
     * marking the row unreadable.
     */
    private static UUID uuid(final String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (final IllegalArgumentException bad) {
            return null;
        }
    }

    /**
     * Returns fallback for null, empty or non-numeric text; " 42 " parses after trim, while "4.2"
     * falls back.
     */
    private static long number(final String raw, final long fallback) {
        if (raw == null || raw.isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (final NumberFormatException bad) {
            return fallback;
        }
    }

    /**
     * Writes the changes since the last save.
     *
     * @param forceFull rewrite everything, including the unreadable records; also
     *                  forced when an earlier write failed
     * @param sync      write on the calling thread instead of the writer
     */
    public void save(boolean forceFull, final boolean sync) {
        Map<String, Map<String, String>> batch;
        List<String> deletions;

        // Only the batch is built under the lock; the storage calls run outside it, so the board
        // stays usable during a slow write.
        synchronized (this) {
            if (this.writeFailed) {
                // A previous write never made it out of the process, so the only
                // safe way to get the file back to truth is to write all of it.
                forceFull = true;
            }

            // With nothing pending and no full rewrite requested, no write is queued at all.
            if (!forceFull && this.changed.isEmpty() && this.removed.isEmpty()) {
                return;
            }

            batch = new LinkedHashMap<>();
            // A full save walks every live target; a delta save walks only the changed ones.
            for (final UUID target : forceFull ? this.byTarget.keySet() : this.changed) {
                final Bounty bounty = this.byTarget.get(target);
                // Skips an id that is still marked changed but is no longer on the board.
                if (bounty == null) {
                    continue;
                }

                final Map<String, String> fields = new LinkedHashMap<>();
                fields.put(F_NAME, bounty.targetName());
                fields.put(F_AMOUNT, String.valueOf(bounty.amount()));
                fields.put(F_CREATED, String.valueOf(bounty.createdAt()));
                fields.put(F_UPDATED, String.valueOf(bounty.updatedAt()));
                // A missing setter is stored as an empty string, which uuid() reads back as null.
                fields.put(F_SETTER, bounty.lastSetter() == null ? "" : bounty.lastSetter().toString());
                fields.put(F_SETTER_NAME, bounty.lastSetterName());
                // The batch holds field maps built here, so the writer never reads Bounty objects
                // that may still change.
                batch.put(target.toString(), fields);
            }

            if (forceFull) {
                // keep the unreadable records on disk as they were read
                this.unreadable.forEach((key, fields) -> batch.put(key, new LinkedHashMap<>(fields)));
            }

            // Copied before the clear below, because the write runs later and possibly on another
            // thread.
            deletions = new ArrayList<>(this.removed);

            // Cleared BEFORE writing. A change made while the write is in flight
            // marks itself again and is picked up by the next save instead of
            // being wiped by a blanket clear afterwards.
            this.removed.clear();
            this.changed.clear();
        }

        // The lambda captures only the local copies, never the live sets.
        final Runnable write = () -> write(batch, deletions);
        // With sync the write runs on the caller's thread and save returns after it has finished.
        if (sync) {
            write.run();
            return;
        }

        try {
            this.writer.execute(write);
        } catch (final RejectedExecutionException rejected) {
            // The writer no longer accepts work. Mark the store so the next save
            // rewrites everything instead of only the delta that was dropped here.
            this.writeFailed = true;
            requeue(deletions);
        }
    }

    /**
     * Marks again the deletions of a write that never landed, because a full save writes only the
     * live rows; a target that is back on the board by now keeps its row.
     */
    private synchronized void requeue(final List<String> deletions) {
        deletions.stream().filter(id -> !this.byTarget.containsKey(UUID.fromString(id))).forEach(this.removed::add);
    }

    /**
     * Deletions run first, then writes, then one flush; a RuntimeException from any of them sets
     * writeFailed, so the next save is full, and the deletions are marked again.
     */
    private void write(final Map<String, Map<String, String>> batch, final List<String> deletions) {
        try {
            deletions.forEach(id -> this.storage.delete(NS, id));
            batch.forEach((id, fields) -> this.storage.write(NS, id, fields));
            this.storage.flush();
            // Cleared only after flush returns, so only a successful write resets the flag that
            // forced the full rewrite.
            this.writeFailed = false;
        } catch (final RuntimeException failed) {
            this.writeFailed = true;
            requeue(deletions);
            this.plugin.getLogger().log(Level.SEVERE,
                    "Could not save bounties - the next save will write everything again", failed);
        }
    }

    /**
     * Moves an old {@code data/bounties.yml} into the data store. After the import
     * the file is renamed, so the import does not run again.
     */
    private void migrateOldFile() {
        // The path is resolved inside the plugin's data folder; without the file the method
        // returns at once.
        final File old = new File(this.plugin.getDataFolder(), "data/bounties.yml");
        if (!old.isFile()) {
            return;
        }
        // readAll serves only as an emptiness check here; load reads the namespace again
        // afterwards.
        if (!this.storage.readAll(NS).isEmpty()) {
            // The data store already has bounties, so the old file is left on disk
            // untouched and not imported over them.
            this.plugin.getLogger().warning("data/bounties.yml is still here, but this server already has bounties"
                    + " in its data store - it was NOT imported again. Rename or delete the old file to silence this.");
            return;
        }

        // Each child of the bounties section is one entry, and its key becomes the row id
        // unchanged, so a bad key surfaces later in unreadable.
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(old);
        final ConfigurationSection section = yaml.getConfigurationSection("bounties");

        int imported = 0;
        if (section != null) {
            for (final String key : section.getKeys(false)) {
                final ConfigurationSection entry = section.getConfigurationSection(key);
                if (entry == null) {
                    continue;
                }
                final Map<String, String> fields = new LinkedHashMap<>();
                // The old format's updated-at fills both timestamps and defaults to the import
                // time when it is missing.
                final long updated = entry.getLong("updated-at", System.currentTimeMillis());
                fields.put(F_NAME, entry.getString("name", "?"));
                // getDouble yields 0 for a missing amount, which load then skips as non-positive.
                fields.put(F_AMOUNT, String.valueOf(entry.getDouble("amount")));
                fields.put(F_CREATED, String.valueOf(updated));
                fields.put(F_UPDATED, String.valueOf(updated));
                fields.put(F_SETTER, entry.getString("last-setter", ""));
                fields.put(F_SETTER_NAME, entry.getString("last-setter-name", "?"));
                this.storage.write(NS, key, fields);
                imported++;
            }
        }
        // Flushed once after all entries and before the rename, so the rows are stored before the
        // file is moved aside.
        this.storage.flush();

        // If the rename fails the file stays, but the next load sees stored rows and only warns
        // instead of importing again.
        if (!old.renameTo(new File(old.getParentFile(), "bounties.yml.migrated"))) {
            this.plugin.getLogger().warning("bounties.yml could not be renamed - the migration would run again on the next start.");
        }

        this.plugin.getLogger().info("Moved " + imported + " bounties out of the old bounties.yml.");
    }
}
