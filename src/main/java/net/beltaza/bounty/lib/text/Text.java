/*
 * Chat text helpers: fills %key% tokens, turns &x and &#rrggbb codes into the section-sign
 * colours that the client reads, strips both kinds for the console, and sends action bars.
 */
package net.beltaza.bounty.lib.text;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/** Chat text helpers: tokens, colours and action bars. */
public final class Text {
    private static final char SECTION = '\u00a7';
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    /** Either sign, followed by a hex colour, a legacy code or the x that starts a hex sequence. */
    private static final Pattern ANY_CODE = Pattern.compile("[&\u00a7](#[0-9a-fA-F]{6}|[0-9a-fk-orxA-FK-ORX])");

    public static String apply(String text, Map<String, String> tokens) {
        if (text == null) {
            return "";
        }
        String filled = text;
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            filled = filled.replace("%" + token.getKey() + "%", token.getValue());
        }
        return filled;
    }

    public static String chat(String text) {
        if (text == null) {
            return "";
        }
        // &#rrggbb becomes the client's §x§r§r§g§g§b§b form.
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            StringBuilder colour = new StringBuilder().append(SECTION).append('x');
            for (char digit : hex.group(1).toLowerCase(Locale.ROOT).toCharArray()) {
                colour.append(SECTION).append(digit);
            }
            hex.appendReplacement(out, Matcher.quoteReplacement(colour.toString()));
        }
        hex.appendTail(out);
        Matcher code = CODE.matcher(out);
        StringBuilder coloured = new StringBuilder();
        while (code.find()) {
            code.appendReplacement(coloured, SECTION + code.group(1).toLowerCase(Locale.ROOT));
        }
        return code.appendTail(coloured).toString();
    }

    public static String strip(String text) {
        return text == null ? "" : ANY_CODE.matcher(text).replaceAll("");
    }

    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }

    private Text() {
    }
}
