/*
 * Feedback: the prefix and both kinds of colour code in chat, action bars only where one is set,
 * and a sound left empty staying silent.
 */
package net.beltaza.bounty;

import static net.beltaza.bounty.Session.has;
import static net.beltaza.bounty.Session.lacks;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeedbackTest {

    @Test
    void messagesAreColouredWithBarsAndSoundsWhereSet(@TempDir Path dir) throws Exception {
        String out = new Session(dir).set("confirm.enabled", false).set("sounds.bounty-placed.sound", "")
                .raw("join Alice", "join Bob", "money Alice 5000", "Alice: /bounty add Bob 100");
        has(out, "[Alice] &8[&x&f&f&4&0&4&0Bounty&8] &7&aYou put &6100 &aon &fBob&a. Total: &6100",
                "[Bob] (action bar) ", "[Bob] (sound) block.bell.use 1.0 1.0");
        has(Session.plain(out), "[Bob] (action bar) Alice put 100 on you");
        lacks(out, "[Alice] (action bar)", "[Alice] (sound)");
    }
}
