/*
 * Placing a bounty: the confirm menu, placing at once, adding up, who is told, and every
 * rule of validate; and Amounts.parse, which every typed amount goes through.
 */
package net.beltaza.bounty;

import static net.beltaza.bounty.Session.has;
import static net.beltaza.bounty.Session.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlacingTest {

    @Test
    void confirmedBountyIsPaidToldBroadcastAndAddsUp(@TempDir Path dir) throws Exception {
        // Mia's mute permission keeps the public notice from her, while Bob gets both the personal
        // message and the notice. Set takes "1,5k" as 1.5 thousand, so 1,500 more makes the total
        // 2,500.
        String out = new Session(dir).set("confirm.click-delay-millis", 0).run(
                "join Alice", "join Bob", "join Mia", "perm Mia skbounty.mute true", "money Alice 5000",
                "Alice: /bounty add Bob 1k", "click Alice 10", "money Alice",
                "Alice: /bounty set Bob 1,5k", "click Alice 10");
        has(out, "[Alice] (opens) Put 1,000 on Bob?",
                "[Alice] [Bounty] You put 1,000 on Bob. Total: 1,000",
                "[Alice] (sound) entity.experience_orb.pickup 1.0 1.0",
                "[Bob] [Bounty] Alice put 1,000 on you. Total: 1,000",
                "[Bob] (sound) block.bell.use 1.0 1.0",
                "[Bob] [Bounty] Alice put 1,000 on Bob (total 1,000)",
                "[INFO] [SKBounty] [Bounty] Alice put 1,000 on Bob (total 1,000)",
                "(money) Alice 4000",
                "[Alice] [Bounty] You put 1,500 on Bob. Total: 2,500");
        lacks(out, "[Mia] [Bounty] Alice put");
    }

    @Test
    void cancelAndEarlyClickPlaceNothing(@TempDir Path dir) {
        // The default click delay is kept, so the first click on confirm comes too early and does
        // nothing; slot 14 then cancels. No money moves and no bounty is made.
        String out = new Session(dir).run("join Alice", "join Bob", "money Alice 5000",
                "Alice: /bounty add Bob 100", "click Alice 10", "click Alice 14", "money Alice", "/bounty check Bob");
        has(out, "[Alice] [Bounty] Bounty cancelled.", "[Alice] (sound) block.note_block.bass 1.0 1.0",
                "(money) Alice 5000", "[console] [Bounty] Bob has no bounty.");
        lacks(out, "You put");
    }

    @Test
    void validateRefusesWithoutTakingMoney(@TempDir Path dir) throws Exception {
        // The limits are a minimum of 10, a maximum of 1,000 per placement, 1,500 per target and
        // one placement per 60 seconds. Targets must be online.
        Session session = new Session(dir).set("confirm.enabled", false).set("bounty.minimum-amount", 10)
                .set("bounty.maximum-amount", 1000).set("bounty.maximum-total-per-player", 1500)
                .set("bounty.set-cooldown-seconds", 60).set("bounty.allow-offline-targets", false);
        // Carl quits to be offline, Eve is exempt, and Alice starts with only 5 so that the
        // balance check is reached.
        String out = session.run("join Alice", "join Bob", "join Carl", "quit Carl", "join Eve",
                "perm Eve skbounty.exempt true", "money Alice 5",
                "Alice: /bounty add Alice 100", "Alice: /bounty add Carl 100", "Alice: /bounty add Eve 100",
                "Alice: /bounty add Bob 5", "Alice: /bounty add Bob 12.9", "Alice: /bounty add Bob ten",
                "Alice: /bounty add Nobody 100", "Alice: /bounty add Bob", "money Alice",
                "money Alice 5000", "Alice: /bounty add Bob 2k", "Alice: /bounty place Bob 600",
                "join Dan", "Alice: /bounty add Dan 100");
        // Worked examples: 5 fails the minimum before the balance check, and 12.9 is taken as 12,
        // which Alice's 5 cannot pay. 2k is lowered to 1,000 and placed, and then 600 more would
        // make 1,600 and is over the 1,500 cap. Dan is a new, valid target, so the refusal on him
        // comes from the cooldown that the 1,000 placement started.
        has(out, "You can't put a bounty on yourself.", "Carl is offline.", "Eve can't have a bounty.",
                "The minimum bounty is 10.", "You need 12 but have 5.", "ten is not a valid amount.",
                "No player named Nobody is known.", "/bounty add <player> <amount>", "(money) Alice 5\n",
                "Amount lowered to the maximum, 1,000.", "You put 1,000 on Bob. Total: 1,000",
                "The bounty on Bob can't go above 1,500.", "Wait 60s before placing another bounty.",
                "[Alice] (sound) entity.villager.no 1.0 1.0");
    }

    @Test
    void overMaximumRejectedAndNoEconomyRefused(@TempDir Path dir) throws Exception {
        // With when-above-maximum set to reject, 2k is refused instead of lowered.
        Session session = new Session(dir).set("bounty.maximum-amount", 1000).set("bounty.when-above-maximum", "reject");
        has(session.run("join Alice", "join Bob", "money Alice 5000", "Alice: /bounty add Bob 2k"),
                "The maximum bounty is 1,000.");
        session.vault = false;
        has(session.run("join Alice", "join Bob", "Alice: /bounty add Bob 100"), "No economy is available.");
    }

    @Test
    void amountsParseSuffixesAndSeparators() {
        Map<Character, Double> suffixes = Map.of('k', 1000D, 'm', 1_000_000D);
        assertEquals(2500, Amounts.parse("2.5K", suffixes));
        // A comma followed by fewer than three digits is read as a decimal point, so "1,5" is 1.5,
        // while "1,500" groups thousands.
        assertEquals(1.5, Amounts.parse("1,5", suffixes));
        assertEquals(1500, Amounts.parse("1,500", suffixes));
        assertEquals(1_000_000, Amounts.parse("1,000,000", suffixes));
        // Worked example: the spaces, the dollar sign and the underscore are dropped, leaving
        // 1234.5.
        assertEquals(1234.5, Amounts.parse(" $1_234.5 ", suffixes));
        assertEquals(2_000_000, Amounts.parse("2m", suffixes));
        // Null, empty, a bare suffix, zero and negatives all parse to INVALID.
        for (String bad : new String[] {null, "", "k", "0", "-5"}) {
            assertEquals(Amounts.INVALID, Amounts.parse(bad, suffixes), bad);
        }
    }
}
