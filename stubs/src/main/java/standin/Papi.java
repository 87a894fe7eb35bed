/* Stand-in for the PlaceholderAPI plugin: holds registered expansions and fills %identifier_params% tokens. */
package standin;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class Papi extends SimplePlugin {
    private static final Pattern TOKEN = Pattern.compile("%([^%]+)%");
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    Papi(Loader.Context context) { super(context); }

    public boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        return id != null && expansions.putIfAbsent(id.toLowerCase(Locale.ROOT), expansion) == null;
    }

    // A token nobody answers (unknown identifier, or a null answer) stays as it was.
    String fill(OfflinePlayer player, String text) {
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String token = matcher.group(1);
            int cut = token.indexOf('_');
            PlaceholderExpansion expansion = cut < 0 ? null
                    : expansions.get(token.substring(0, cut).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, token.substring(cut + 1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
