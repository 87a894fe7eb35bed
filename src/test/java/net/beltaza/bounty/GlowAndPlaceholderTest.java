/*
 * The glow of bountied players (lease, team colour, its end, an outside effect,
 * the TAB route) and every %skbounty_...% placeholder.
 */
package net.beltaza.bounty;

import static net.beltaza.bounty.Session.has;
import static net.beltaza.bounty.Session.lacks;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlowAndPlaceholderTest {

    private static Session glowing(Path dir) throws Exception {
        // Only pots of at least 100 glow, so Bob's 200 qualifies and Carl's 50 does not.
        return new Session(dir).set("confirm.enabled", false).set("glow.enabled", true)
                .set("glow.min-amount", 100).set("glow.color", "AQUA");
    }

    @Test
    void bountiedPlayerGlowsInTheTeamColourUntilTheBountyEnds(@TempDir Path dir) throws Exception {
        // The glow is applied after a delay, so each "wait 1.1" lets a second pass before glow is
        // checked.
        String raw = glowing(dir).raw("join Alice", "join Bob", "join Carl", "money Alice 5000",
                "Alice: /bounty add Bob 200", "Alice: /bounty add Carl 50", "wait 1.1", "glow Bob", "glow Carl",
                "papi Bob [%skbounty_glow_color%]", "papi Carl [%skbounty_glow_color%]", "kill Bob", "glow Bob",
                "wait 1.1", "glow Bob", "/bounty remove Bob", "wait 1.1", "glow Bob");
        // AQUA answers with its colour code &b, and Carl's placeholder stays empty. A death with
        // no killer takes the glow away at once, and removing the bounty ends it for good.
        has(raw, " ticks, team AQUA\n(glow) none\n(papi) [&b]\n(papi) []\n(glow) none\n(glow) ",
                "Removed the &6200 &7bounty on &fBob&7.\n(glow) none");
        // After the death the glow comes back, since the pot still qualifies.
        assertTrue(raw.matches("(?s).*\\(papi\\) \\[]\n\\(glow\\) none\n\\(glow\\) \\d+ ticks, team AQUA\n.*"), raw);
    }

    @Test
    void outsideEffectIsRespectedAndBadColourFallsBack(@TempDir Path dir) throws Exception {
        Session session = glowing(dir).set("glow.color", "PINK");
        session.start("join Alice", "join Bob", "money Alice 5000", "Alice: /bounty add Bob 200", "wait 1.1");
        // The outside glow lasts 600 ticks and belongs to no bounty.
        Bukkit.getPlayerExact("Bob").addPotionEffect(
                new PotionEffect(PotionEffectType.GLOWING, 600, 1, false, true, true));
        String out = session.stop("/bounty remove Bob", "wait 1.1", "glow Bob");
        // PINK is not a usable colour, so RED is used with a warning. About 22 ticks after the
        // removal, the outside effect still has 578 or so left, which starts with 5: ending the
        // bounty left it alone.
        has(out, "[WARNING] [SKBounty] Invalid glow.color 'PINK'; using RED.", "(glow) 5");
    }

    @Test
    void withTabNoTeamIsMadeAndThePlaceholderCarriesTheColour(@TempDir Path dir) throws Exception {
        Session session = glowing(dir);
        // With TAB present, the glow uses no team and TAB is asked to add the placeholder to its
        // tag prefix.
        session.tab = true;
        String out = session.raw("join Alice", "join Bob", "money Alice 5000", "Alice: /bounty add Bob 200",
                "wait 1.1", "glow Bob", "papi Bob %skbounty_glow_color%");
        has(out, "append %skbounty_glow_color% to TAB's tagprefix", " ticks, team none", "(papi) &b");
    }

    @Test
    void placeholdersAnswerForBoardAndPlayer(@TempDir Path dir) throws Exception {
        String mine = "%skbounty_amount%|%skbounty_amount_raw%|%skbounty_amount_or_empty%|%skbounty_has_bounty%"
                + "|%skbounty_rank%|%skbounty_setter%|%skbounty_glow_color%";
        // Bob holds 1,200 and Carl 200. The bracketed names have no match (rank 0, a non-number, a
        // bogus suffix, no rank or an unknown key), so they resolve to empty rather than staying
        // as text.
        String out = new Session(dir).set("confirm.enabled", false).run("join Alice", "join Bob", "join Carl",
                "money Alice 5000", "Alice: /bounty add Bob 1200", "Alice: /bounty add Carl 200",
                "papi Bob %skbounty_total% %skbounty_total_value% %skbounty_total_value_raw%",
                "papi Alice %skbounty_top_1_name% %skbounty_top_1_amount% %skbounty_top_2_raw% [%skbounty_top_3_name%]",
                "papi Alice [%skbounty_top_0_name%%skbounty_top_x_name%%skbounty_top_1_bogus%%skbounty_top_name%%skbounty_nope%]",
                "papi Carl " + mine, "papi Alice " + mine);
        // Formatted values group thousands, and _raw values print as decimals. Carl ranks 2 with
        // setter Alice and no glow colour, since glow is off. Alice, with no bounty, gets zeros,
        // false and empty fields.
        has(out, "(papi) 2 1,400 1400.0", "(papi) Bob 1,200 200.0 []", "(papi) []",
                "(papi) 200|200.0|200|true|2|Alice|", "(papi) 0|0.0||false|0||");
        // No placeholder is left unresolved inside the brackets.
        lacks(out, "(papi) [%");
    }
}
