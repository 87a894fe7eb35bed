/*
 * The board and the confirm menu: the board's heads, paging, sorting, search, refresh, close
 * and head clicks; the confirm menu's figures; the targets' skins.
 */
package net.beltaza.bounty;

import static net.beltaza.bounty.Session.count;
import static net.beltaza.bounty.Session.has;
import static net.beltaza.bounty.Session.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test starts from the same 30-bounty board and reads the printed inventories by slot: heads
 * from 10, previous at 46, sort at 48, search at 49 and next page at 53. On the first page, slot
 * 45 holds the other button that stays blank.
 */
class BoardTest {

    /** 30 bounties: P30 is the highest, P17 the newest raised, P01 first by name. */
    private static Session board(Path dir) throws Exception {
        // Skins are off, so no head waits on a skin lookup. A zero click delay lets menu clicks
        // act at once.
        Session session = new Session(dir).set("menu.show-player-skins", false).set("confirm.click-delay-millis", 0);
        YamlConfiguration storage = new YamlConfiguration();
        for (int i = 1; i <= 30; i++) {
            // Amounts run from 100 for P01 to 3,000 for P30. Since 7 and 30 share no factor, i*7 %
            // 30 gives each bounty a different step from 0 to 29. For P17, 119 % 30 = 29 is the
            // largest step, so P17 is the newest; for P30, 210 % 30 = 0, so P30 is the oldest.
            session.bounty(storage, String.format("P%02d", i), 100 * i, 1_000_000L + (i * 7 % 30) * 1000L);
        }
        // The rows are written to the data folder before the session starts, so the board holds
        // all 30 when it first opens.
        storage.save(session.data("storage.yml"));
        return session;
    }

    @Test
    void boardShowsHeadsPagesAndSorts(@TempDir Path dir) throws Exception {
        // The second 53 is clicked on the last page and leads nowhere; 46 then returns to page 1.
        // Three clicks on 48 cycle through Newest (P17 first), Name (P01 first) and back to
        // Highest. The click on 10 reports that head's bounty.
        String raw = board(dir).raw("join Viewer", "Viewer: /bounty", "inv Viewer", "click Viewer 53", "inv Viewer",
                "click Viewer 53", "click Viewer 46", "click Viewer 48", "inv Viewer", "click Viewer 48", "inv Viewer",
                "click Viewer 48", "inv Viewer", "click Viewer 10", "inv Viewer", "click Viewer 50", "click Viewer 52", "inv Viewer");
        // The selected order has its own line form; the others share the option form.
        has(raw, "  48: HOPPER '&eSort' lore: &x&7&1&f&5&2&1▶ Highest bounty / &8▶ &fNewest / &8▶ &fName (A-Z)",
                "lore: &8▶ &fHighest bounty / &x&7&1&f&5&2&1▶ Newest / &8▶ &fName (A-Z)");
        // Colour codes are checked on the raw text above; the plain text lets the rest match with
        // no codes in between.
        String out = Session.plain(raw);
        has(out, "[Viewer] (opens) Bounties: 30 (1/2)", "[Viewer] (sound) block.chest.open 1.0 1.0",
                "  10: PLAYER_HEAD 'P30' lore: Bounty: 3,000 / Rank: #1 / Last set by: Setter / Wanted for: ",
                "Status: offline", "[Viewer] (opens) Bounties: 30 (2/2)", "  10: PLAYER_HEAD 'P02' lore: Bounty: 200 / Rank: #29",
                "  11: PLAYER_HEAD 'P01'", "[Viewer] (sound) item.book.page_turn 1.0 1.0",
                "  10: PLAYER_HEAD 'P17'", "  10: PLAYER_HEAD 'P01' lore: Bounty: 100 / Rank: #1 /",
                "[Viewer] [Bounty] P30 has a bounty of 3,000 (#1, last by Setter)", "[Viewer] (sound) ui.button.click 1.0 1.0");
        // Paging buttons that lead nowhere are blank: first and previous on page 1, next on the last.
        String first = out.substring(out.indexOf("(inventory) Bounties: 30 (1/2)"), out.indexOf("(opens) Bounties: 30 (2/2)"));
        has(first, "  53: ARROW 'Next page'");
        lacks(first, "  45: ", "  46: ");
        String last = out.substring(out.indexOf("(inventory) Bounties: 30 (2/2)"));
        lacks(last.substring(0, last.indexOf("(opens)")), "  53: ");
        // P30 sits in slot 10 at the first open, after the sort wraps back to Highest, and after
        // the head click, which leaves the menu open and its heads in place.
        assertEquals(3, count(out, "  10: PLAYER_HEAD 'P30'"), "the sort cycles back to the highest, and a click takes no head");
        has(out.substring(out.lastIndexOf("[Viewer] (closes)")), "(inventory) none");
    }

    @Test
    void searchFiltersClearsAndLapses(@TempDir Path dir) throws Exception {
        // A one-second search timeout lets the 1.2-second wait outlast a pending prompt.
        Session session = board(dir).set("search.timeout-seconds", 1);
        String out = session.run("join Viewer", "join Other", "Viewer: /bounty", "click Viewer 49", "Viewer: p2",
                "inv Viewer", "click Viewer 49", "Viewer: CANCEL", "click Viewer 49",
                "wait 1.2", "Viewer: hello");
        // The search is case-insensitive: "p2" keeps only P20 to P29, ten heads on one page with
        // P29 the highest. P02 has no "p2" in it and is left out.
        has(out, "[Viewer] [Bounty] Type a name in chat to search", "[Viewer] (opens) Bounties: 10 (1/1)",
                "  10: PLAYER_HEAD 'P29'", "Current: p2", "[Viewer] [Bounty] Search cleared.",
                "[Other] <Viewer> hello");
        // Search answers and CANCEL are taken from chat rather than shown to other players, while
        // "hello" after the lapse reaches Other as normal chat.
        lacks(out, "<Viewer> p2", "<Viewer> CANCEL");
    }

    @Test
    void searchButtonBlankWhenOffAndLastPageShrinks(@TempDir Path dir) throws Exception {
        Session session = board(dir).set("search.enabled", false);
        // The viewer is left on page 2 with the search button disabled. Removing P01 to P05 while
        // the session stays open leaves 25 bounties.
        session.start("join Viewer", "Viewer: /bounty", "click Viewer 53", "click Viewer 49");
        for (int i = 1; i <= 5; i++) {
            session.lines(String.format("/bounty remove P%02d", i));
        }
        String out = session.stop("click Viewer 50", "inv Viewer");
        // Worked example: 25 heads fit one page of 28, so the refresh falls back to page 1. Seven
        // heads per row at 10, 19, 28 and 37 put the 22nd head, P09, at 37.
        String shown = out.substring(out.lastIndexOf("(inventory)"));
        has(shown, "  10: PLAYER_HEAD 'P30'", "  37: PLAYER_HEAD 'P09'");
        lacks(out, "  49: ", "Type a name");
        // Stopping the server closes the menu that is still open, right after the disable line.
        has(out, "Disabling SKBounty v1.0.0\n[Viewer] (closes)");
    }

    @Test
    void confirmMenuShowsFiguresAndSkinsArrive(@TempDir Path dir) throws Exception {
        // Skins stay at the bundled setting, under which Bob's heads carry a texture URL.
        Session session = new Session(dir).set("confirm.click-delay-millis", 0);
        YamlConfiguration storage = new YamlConfiguration();
        // Longer than any account name can be, so the skin lookup fails the same way everywhere.
        session.bounty(storage, "GhostWithoutAnAccount", 50, 1_000_000L);
        storage.save(session.data("storage.yml"));
        // The short waits give the skin lookups time to finish before the inventory is printed.
        // Slot 10 confirms and slot 14 cancels.
        String out = session.run("join Alice", "join Bob", "money Alice 5000",
                "Alice: /bounty add Bob 100", "wait 0.3", "inv Alice", "click Alice 10", "Alice: /bounty", "inv Alice",
                "Alice: /bounty add GhostWithoutAnAccount 70", "wait 2", "inv Alice", "click Alice 14",
                "Alice: /bounty add GhostWithoutAnAccount 70", "wait 0.3");
        has(out, "  10: LIME_STAINED_GLASS_PANE 'Confirm' lore: Put 100 on Bob / Your balance: 5,000 -> 4,900",
                "  13: PLAYER_HEAD 'Bob' lore: Bounty now: 0 / With yours: 100 skin: https://textures.minecraft.net/texture/",
                "  10: PLAYER_HEAD 'Bob' lore: Bounty: 100", "  13: PLAYER_HEAD 'GhostWithoutAnAccount' lore: Bounty now: 50 / With yours: 120\n");
        has(out.substring(out.indexOf("  10: PLAYER_HEAD 'Bob' lore: Bounty: 100")), "skin: https://textures.minecraft.net/texture/");
        // Two confirm menus for the same unknown name log the failed lookup once, so the second
        // menu does not repeat it.
        assertEquals(1, count(out, "No skin for 'GhostWithoutAnAccount'"), out);
    }
}
