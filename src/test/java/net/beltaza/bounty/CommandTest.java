/*
 * /bounty reload, /bounty help and the tab completion of /bounty.
 */
package net.beltaza.bounty;

import static net.beltaza.bounty.Session.has;
import static net.beltaza.bounty.Session.lacks;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {

    @Test
    void reloadRereadsSettingsAndMenusAndClosesMenus(@TempDir Path dir) throws Exception {
        Session session = new Session(dir);
        session.start("join Alice", "join Bob", "money Alice 5000", "Alice: /bounty");
        // The owner drops a suffix and a message and changes the minimum, the prefix and the board's title;
        // the message comes back from the bundled copy, the suffix stays gone.
        Path settings = session.data("settings.yml").toPath();
        Files.writeString(settings, Files.readString(settings).replace("  m: 1000000\n", "").replace("  reloaded:", "  was-reloaded:")
                .replace("minimum-amount: 1", "minimum-amount: 50").replace("[&#FF4040Bounty&8]", "[Wanted]"));
        Path menu = session.data("menu-bounties.yml").toPath();
        Files.writeString(menu, Files.readString(menu).replace("&8Bounties:", "&8Most wanted:"));
        // Alice lacks the admin permission, so only the console reload applies, and it closes the
        // board she left open. After it, "2m" fails because the m suffix is gone, and 20 is below
        // the new minimum of 50.
        String out = session.stop("Alice: /bounty reload", "/bounty reload", "Alice: /bounty add Bob 2m",
                "Alice: /bounty add Bob 20", "Alice: /bounty");
        has(out, "[Alice] [Bounty] You need skbounty.admin.", "[Alice] (closes)", "[console] [Wanted] Settings and menus reloaded.",
                "[Alice] [Wanted] 2m is not a valid amount.", "[Alice] [Wanted] The minimum bounty is 50.",
                "[Alice] (opens) Most wanted: 0 (1/1)");
        // The reload reads the file without writing the removed suffix back into it.
        lacks(Files.readString(settings), "  m: 1000000");
    }

    @Test
    void helpShowsRemoveToAdminsOnly(@TempDir Path dir) {
        // Olga joins as an operator, so only her help lists the remove command.
        String out = new Session(dir).run("join Alice", "join Olga op", "Alice: /bounty help", "Olga: /bounty help");
        has(out, "[Alice] [Bounty] /bounty add <player> <amount>", "[Alice] [Bounty] /bounty check <player>",
                "[Olga] [Bounty] /bounty remove <player>");
        lacks(out, "[Alice] [Bounty] /bounty remove");
    }

    @Test
    void tabCompletesByPermissionNamesAndAmounts(@TempDir Path dir) throws Exception {
        Session session = new Session(dir).set("confirm.enabled", false);
        // The first run stores a bounty on Olga, so she is a known name in the second run even
        // though she never joins there.
        session.run("join Alice", "join Bob", "join Olga", "money Alice 500", "Alice: /bounty add Olga 100");
        String out = session.run("join Alice", "join Bob", "tab Alice bounty ", "tab console bounty r",
                "tab Alice bounty check ", "tab Alice bounty add B", "tab Alice bounty add Bob 1");
        // An empty word suggests subcommands and then known names. The console gets the admin
        // subcommands that start with r, "B" narrows the names to Bob alone, and amounts starting
        // with "1" are offered.
        has(out, "(tab) add, check, Alice, Bob, Olga", "(tab) remove, reload", "(tab) Alice, Bob, Olga",
                "(tab) Bob\n", "(tab) 100, 1k, 10k, 100k, 1m");
    }
}
