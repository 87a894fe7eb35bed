/*
 * Claiming: the pot less tax to the killer, the per-killer-and-victim cooldown, deaths
 * without a paying killer, and a payout the economy refuses or can't take.
 */
package net.beltaza.bounty;

import static net.beltaza.bounty.Session.has;
import static net.beltaza.bounty.Session.lacks;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimTest {
    private static final String[] PLACE = {"join Alice", "join Bob", "join Carol", "money Alice 9000",
            "Alice: /bounty add Bob 1000"};

    private static String[] with(String... lines) {
        // copyOf pads the new slots with nulls, and arraycopy fills them, so the placing lines
        // always run first.
        String[] all = java.util.Arrays.copyOf(PLACE, PLACE.length + lines.length);
        System.arraycopy(lines, 0, all, PLACE.length, lines.length);
        return all;
    }

    private static Session session(Path dir) throws Exception {
        // With confirmation off, the add in PLACE takes Alice's money and places the bounty
        // without a menu click.
        return new Session(dir).set("confirm.enabled", false);
    }

    @Test
    void killerIsPaidThePotLessTaxOncePerCooldown(@TempDir Path dir) throws Exception {
        // Worked example: 10% tax leaves 900 of Bob's 1,000 and 180 of Dan's 200. The cooldown is
        // per killer and victim: Carol is refused Bob's new 500 but still paid for Dan, and Alice,
        // a different killer, gets 450 from the 500.
        String out = session(dir).set("payout.tax-percent", 10).set("payout.claim-cooldown-seconds", 60)
                .run(with("join Dan", "Alice: /bounty add Dan 200", "kill Bob Carol", "money Carol", "/bounty check Bob",
                        "Alice: /bounty add Bob 500", "kill Bob Carol", "/bounty check Bob", "kill Dan Carol", "kill Bob Alice"));
        has(out, "[Carol] [Bounty] You killed Bob and earned 900.", "[Carol] (action bar) +900",
                "[Carol] (sound) entity.player.levelup 1.0 1.0", "[Bob] [Bounty] Carol claimed the 1,000 bounty on you.",
                "[Alice] [Bounty] Carol claimed the 1,000 bounty on Bob.", "(money) Carol 900",
                "[console] [Bounty] Bob has no bounty.", "[Carol] [Bounty] You claimed Bob recently; wait 60s.",
                "[console] [Bounty] Bob has a bounty of 500", "[Carol] [Bounty] You killed Dan and earned 180.",
                "[Alice] [Bounty] You killed Bob and earned 450.");
    }

    @Test
    void deathWithoutPayingKillerKeepsOrClearsThePot(@TempDir Path dir) throws Exception {
        // Neither a death with no killer nor an unpaid self-kill touches the pot. Separate folders
        // give each session fresh data.
        has(session(dir.resolve("kept")).run(with("kill Bob", "kill Bob Bob", "/bounty check Bob")),
                "[console] [Bounty] Bob has a bounty of 1,000");
        String out = session(dir.resolve("cleared")).set("payout.clear-when-no-killer", true).run(with("kill Bob", "/bounty check Bob"));
        has(out, "[Bob] [Bounty] The 1,000 bounty on you is gone.", "[console] [Bounty] Bob has no bounty.");
        lacks(out, "earned");
    }

    @Test
    void paidSelfKillRewardsTheVictim(@TempDir Path dir) throws Exception {
        // With self-kill-pays on, Bob is paid his own 1,000 untaxed, and the "claimed on you"
        // notice is not sent.
        String out = session(dir).set("payout.self-kill-pays", true).run(with("kill Bob Bob", "money Bob"));
        has(out, "[Bob] [Bounty] You killed Bob and earned 1,000.", "(money) Bob 1000");
        lacks(out, "claimed the 1,000 bounty on you");
    }

    @Test
    void refusedOrMissingPayoutPutsTheBountyBack(@TempDir Path dir) throws Exception {
        Session session = session(dir);
        // The balance cap of 100 makes the economy refuse Carol's 900-or-more payout, so the
        // bounty is kept whole and an error is logged.
        has(session.run(with("money-cap 100", "kill Bob Carol", "/bounty check Bob")),
                "[Carol] [Bounty] The payout was refused: Balance limit of 100", "[console] [Bounty] Bob has a bounty of 1,000",
                "[SEVERE] [SKBounty] The economy refused the bounty payout for Bob");
        session.vault = false;
        // This second session reuses the folder, so Bob's 1,000 comes from the stored data rather
        // than from PLACE, and without an economy it stays.
        has(session.run("join Bob", "join Carol", "kill Bob Carol", "/bounty check Bob"),
                "[Carol] [Bounty] No economy is available.", "[console] [Bounty] Bob has a bounty of 1,000");
    }
}
