/*
 * Looking a bounty up (found, none, unknown, refused, from the console) and
 * removing one (admins and the console only).
 */
package net.beltaza.bounty;

import static net.beltaza.bounty.Session.count;
import static net.beltaza.bounty.Session.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LookupAndRemoveTest {

    @Test
    void lookupTellsAmountRankAndSetter(@TempDir Path dir) throws Exception {
        // Check, a bare name and info all look a bounty up. A missing name prints usage, the
        // console can look up, and taking skbounty.use away refuses Alice.
        String out = new Session(dir).set("confirm.enabled", false).run("join Alice", "join Bob",
                "join Carl", "money Alice 5000", "Alice: /bounty add Bob 300", "Alice: /bounty add Carl 200",
                "Alice: /bounty check Carl", "Alice: /bounty Carl", "Alice: /bounty info Alice",
                "Alice: /bounty check Nobody", "Alice: /bounty check", "/bounty check Bob",
                "perm Alice skbounty.use false", "Alice: /bounty check Bob");
        // Exactly two lines, from "check Carl" and the bare "/bounty Carl". Carl's 200 ranks
        // second behind Bob's 300.
        assertEquals(2, count(out, "[Alice] [Bounty] Carl has a bounty of 200 (#2, last by Alice)"), out);
        has(out, "[Alice] [Bounty] Alice has no bounty.", "[Alice] [Bounty] No player named Nobody is known.",
                "[Alice] [Bounty] /bounty check <player>", "[console] [Bounty] Bob has a bounty of 300 (#1, last by Alice)",
                "[Alice] [Bounty] You need skbounty.use.");
    }

    @Test
    void onlyAdminsAndTheConsoleRemove(@TempDir Path dir) throws Exception {
        // Only operator Olga and the console may remove. Delete and clear act as remove, and the
        // console cannot place a bounty.
        String out = new Session(dir).set("confirm.enabled", false).run("join Alice", "join Bob",
                "join Olga op", "money Alice 5000", "Alice: /bounty add Bob 300", "Alice: /bounty remove Bob",
                "Olga: /bounty delete Bob", "Olga: /bounty clear Bob", "/bounty add Bob 5",
                "Alice: /bounty add Bob 40", "/bounty remove Bob", "/bounty remove Nobody", "/bounty remove",
                "Alice: /bounty check Bob");
        // After Olga's delete, the clear finds nothing left on Bob. Alice's 40 is then placed
        // again and removed by the console.
        has(out, "[Alice] [Bounty] You need skbounty.admin.", "[Olga] [Bounty] Removed the 300 bounty on Bob.",
                "[Olga] [Bounty] Bob has no bounty.", "[console] [Bounty] Only players can do that.",
                "[console] [Bounty] Removed the 40 bounty on Bob.", "[console] [Bounty] No player named Nobody is known.",
                "[console] [Bounty] /bounty remove <player>", "[Alice] [Bounty] Bob has no bounty.");
    }
}
