/*
 * Start and stop, bounties and names across a restart, unreadable rows kept, the
 * old file imported once, a start that fails; and the store's delta and full saves.
 */
package net.beltaza.bounty;

import static net.beltaza.bounty.Session.has;
import static net.beltaza.bounty.Session.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

import net.beltaza.bounty.lib.storage.Storage;
import net.beltaza.bounty.lib.storage.StorageFactory;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartAndPersistenceTest {

    @Test
    void startWritesFilesAndRestartKeepsBountiesAndNames(@TempDir Path dir) throws Exception {
        Session session = new Session(dir).set("confirm.enabled", false);
        session.start("join Alice", "join Bob", "money Alice 5000", "Alice: /bounty add Bob 300", "wait 0.2");
        // The bounty row is expected in storage.yml while the server still runs, before the stop,
        // and it holds the target's and setter's names as text.
        has(session.read("storage.yml"), "name: Bob", "last-setter-name: Alice");
        String first = session.stop();
        // The first start finds an empty data folder, so it loads no bounties and knows no
        // players.
        has(first, "[INFO] [SKBounty] Loaded 0 bounties.", "[INFO] [SKBounty] Known players: 0.",
                "[INFO] [SKBounty] Bounties: 0 active.", "[INFO] [SKBounty] SKBounty v1.0.0 enabled.");
        // Files the first start is expected to have written into the plugin's data folder.
        for (String name : new String[] {"settings.yml", "menu-bounties.yml", "menu-confirm.yml", "GLOW.md"}) {
            assertTrue(session.data(name).isFile(), name);
        }
        // Bob does not join in this second run, yet he is found by name from the stored row.
        String second = session.run("join Alice", "money Alice 500", "Alice: /bounty add Bob 100", "/bounty check Bob");
        // Worked numbers: the 300 kept from the first run plus the new 100 gives 400, and Alice
        // and Bob make the two known players.
        has(second, "Loaded 1 bounties.", "Known players: 2.", "[console] [Bounty] Bob has a bounty of 400 (#1, last by Alice)");
    }

    @Test
    void unreadableRowsStayAndABrokenFileStopsTheStart(@TempDir Path dir) throws Exception {
        Session session = new Session(dir);
        session.data("storage.yml").getParentFile().mkdirs();
        // Two rows that cannot be read: one key is not a uuid, and Bob's amount is not a number.
        Files.writeString(session.data("storage.yml").toPath(), "bounty:\n  not-a-uuid: {name: X, amount: '5'}\n  "
                + Session.uuid("Bob") + ": {name: Bob, amount: lots}\n");
        // Bob's only row is unreadable, so no player by that name is known to the plugin.
        has(session.run("/bounty check Bob"), "Loaded 0 bounties (2 unreadable - kept untouched, not deleted).",
                "[console] [Bounty] No player named Bob is known.");
        // Both rows must still be in the file, as written, after this run and its stop.
        has(session.read("storage.yml"), "not-a-uuid", "amount: lots");
        // A new bounty on Bob replaces his unreadable row, also in the full save at the stop.
        session.set("confirm.enabled", false).run("join Alice", "join Bob", "money Alice 500", "Alice: /bounty add Bob 300");
        // Only the not-a-uuid row is still unreadable, because Bob's row now holds the new 300.
        has(session.run("/bounty check Bob"), "Loaded 1 bounties (1 unreadable", "Bob has a bounty of 300");

        // A row that holds no fields is refused like a file that can't be parsed, not written back empty.
        for (String broken : new String[] {"bounty: [unclosed\n", "bounty:\n  " + Session.uuid("Bob") + ": 5\n"}) {
            Files.writeString(session.data("storage.yml").toPath(), broken);
            String out = session.run("/bounty help");
            has(out, "[SEVERE] [SKBounty] Startup failed - check plugins/SKBounty/settings.yml");
            lacks(out, "SKBounty v1.0.0 enabled", "[console] [Bounty]");
            // A failed start must leave the file exactly as it was, byte for byte.
            assertEquals(broken, session.read("storage.yml"));
        }
    }

    @Test
    void oldBountiesFileIsImportedOnce(@TempDir Path dir) throws Exception {
        Session session = new Session(dir);
        File old = session.data("data/bounties.yml");
        old.getParentFile().mkdirs();
        // The old layout lives in data/bounties.yml under the top key "bounties", unlike the
        // "bounty" key in storage.yml.
        String legacy = "bounties:\n  " + Session.uuid("Bob") + ": {name: Bob, amount: 250, updated-at: 5, last-setter-name: Alice}\n";
        Files.writeString(old.toPath(), legacy);
        has(session.run("/bounty check Bob"), "Moved 1 bounties out of the old bounties.yml.",
                "[console] [Bounty] Bob has a bounty of 250 (#1, last by Alice)");
        // After the import the old file is expected only under the .migrated name.
        assertTrue(session.data("data/bounties.yml.migrated").isFile());
        // Writing the old file back checks that a second run neither imports it again nor removes
        // it; it only warns, and the count stays at 1.
        Files.writeString(old.toPath(), legacy);
        has(session.run(), "data/bounties.yml is still here", "Loaded 1 bounties.");
        assertTrue(old.isFile());
    }

    @Test
    void storeSavesTheDeltaOrEverything(@TempDir Path dir) {
        // Only getDataFolder (the temp dir) and getLogger are answered; every other Plugin method
        // returns null.
        Plugin plugin = (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getDataFolder" -> dir.toFile();
                    case "getLogger" -> Logger.getLogger("store-test");
                    default -> null;
                });
        Storage storage = StorageFactory.build(plugin, null);
        // Every write handed to this writer is refused with RejectedExecutionException, as a
        // stopped executor would refuse it.
        BountyStore store = new BountyStore(plugin, storage, write -> {
            throw new RejectedExecutionException("stopped");
        });
        store.load();
        UUID bob = Session.uuid("Bob");
        UUID carl = Session.uuid("Carl");
        store.raise(bob, "Bob", 10, null, "Alice");
        store.save(false, true);
        // Bob's row is removed behind the store's back, so the next saves show whether they
        // rewrite him.
        storage.delete("bounty", bob.toString());
        store.raise(carl, "Carl", 5, null, "Alice");
        store.save(false, true);
        // Only Carl changed since the last save, so Bob's row stays missing.
        assertNull(storage.readAll("bounty").get(bob.toString()), "a delta save writes only what changed");
        store.save(true, true);
        // The full save writes Bob back, and his amount of 10 reads back as the text "10.0".
        assertEquals("10.0", storage.readAll("bounty").get(bob.toString()).get("amount"));
        store.claim(carl);
        // The assertion below treats this save as one the writer refused, so Carl's deletion must
        // survive until the full save.
        store.save(false, false);
        store.save(true, true);
        assertNull(storage.readAll("bounty").get(carl.toString()), "a deletion the writer refused is not lost");
    }
}
