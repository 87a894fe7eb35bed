/*
 * Turns a player name into a skin texture url without blocking the caller. get() answers from the
 * done cache; on a miss it registers the viewer and, for the first waiter only, schedules
 * resolve() on the async scheduler. resolve() tries the server's profile lookup first, then the
 * public profile and session web services. It then either caches the url and redraws every waiting
 * viewer's open menu, or records when the lookup failed. Redraws are coalesced per viewer through
 * redrawQueued and run on the viewer's entity scheduler.
 */
package net.beltaza.bounty;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.beltaza.bounty.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.profile.PlayerProfile;

/**
 * Resolves player skins for the bounty menus.
 *
 * <p>Lookups run on the async scheduler so a menu never waits on the network.
 * While a skin is unknown the head is drawn without it; once it resolves, the
 * menus of the viewers who asked for it are redrawn. A failed lookup is not
 * retried before {@link #RETRY_MS} has passed.
 */
final class Skins {

    /**
     * 5 × 60,000 ms = 300,000 ms, the time between a failed lookup and the next one allowed.
     */
    private static final long RETRY_MS = 5 * 60_000L;

    private final BountyPlugin plugin;

    /** lower-case name -> resolved texture url, forever */
    private final Map<String, String> done = new ConcurrentHashMap<>();

    /** lower-case name -> when the last attempt failed */
    private final Map<String, Long> failedAt = new ConcurrentHashMap<>();

    /** lower-case name -> viewers waiting for that one lookup (deduplicates the requests) */
    private final Map<String, Map<UUID, Player>> waiting = new ConcurrentHashMap<>();

    /** viewers whose refresh has already been scheduled but has not run yet - one per viewer, not one per skin */
    private final Map<UUID, Player> redrawQueued = new ConcurrentHashMap<>();

    Skins(final BountyPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The texture url for a name - or null while it is still being looked up.
     * Never blocks; a miss schedules the lookup and the viewer is asked to redraw.
     */
    String get(final String raw, final Player viewer) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        // All maps are keyed by the lower-case name, while the original spelling is passed on to
        // the lookups.
        final String name = raw.toLowerCase(Locale.ROOT);

        final String url = this.done.get(name);
        if (url != null) {
            return url;
        }

        final Long lastFailure = this.failedAt.get(name);
        // Example: a failure 120,000 ms ago is under 300,000, so null comes back without
        // scheduling; once 300,000 ms have passed a new lookup may start.
        if (lastFailure != null && System.currentTimeMillis() - lastFailure < RETRY_MS) {
            return null; // failed recently - do not ask again every time the menu draws
        }

        // Registering the waiter and deciding who schedules the lookup are one
        // step - otherwise two menus opening the same skin at once both start a fetch.
        final boolean[] first = {false};
        // compute is atomic per key on a ConcurrentHashMap, so exactly one caller sees no watcher
        // map and schedules the lookup.
        this.waiting.compute(name, (key, watchers) -> {
            if (watchers == null) {
                watchers = new ConcurrentHashMap<>();
                first[0] = true;
            }
            // Keyed by uuid, so a viewer asking for the same head many times is still refreshed
            // only once.
            watchers.put(viewer.getUniqueId(), viewer);
            return watchers;
        });

        if (first[0]) {
            try {
                Scheduler.async(this.plugin, () -> resolve(name, raw));
            } catch (final RuntimeException shuttingDown) {
                // The lookup could not be scheduled; nobody would ever be redrawn,
                // so drop the entry instead of leaving it in `waiting`.
                this.waiting.remove(name);
                this.plugin.getLogger().fine("Skin-Nachschlag fuer " + raw + " nicht eingeplant: " + shuttingDown);
            }
        }

        // A miss always returns null; the caller draws the head without a skin and waits for the
        // redraw.
        return null;
    }

    private void resolve(final String name, final String raw) {
        // A lookup scheduled by a get() that raced with an earlier success finds the url here,
        // skips the network and still redraws its waiters.
        String url = this.done.get(name);
        String lastError = null;

        if (url == null) {
            try {
                url = viaBukkit(raw);
            } catch (final Exception failure) {
                // Errors from both sources are joined into one message for the warning below.
                lastError = "bukkit: " + failure;
            }
        }
        if (url == null) {
            try {
                url = viaMojang(raw);
            } catch (final Exception failure) {
                lastError = (lastError == null ? "" : lastError + "; ") + "mojang: " + failure;
            }
        }

        if (url == null) {
            // This timestamp is what makes get() hold off for RETRY_MS.
            this.failedAt.put(name, System.currentTimeMillis());
            // drop the waiters, so a later request after RETRY_MS schedules a new lookup
            this.waiting.remove(name);

            this.plugin.getLogger().warning("No skin for '" + raw + "'"
                    + (lastError == null ? " - Mojang knows no such name." : " - " + lastError));
            return;
        }

        // Stored before the waiters are removed, so a get() from here on returns the url instead
        // of joining a map that is about to be dropped.
        this.done.put(name, url);
        final Map<UUID, Player> watchers = this.waiting.remove(name);
        if (watchers == null) {
            return;
        }

        for (final Player viewer : watchers.values()) {
            redraw(viewer);
        }
    }

    /**
     * Asks for ONE refresh of a viewer's open menu, however many skins resolve at
     * once. A refresh already pending for an online viewer shows this skin as well;
     * one left behind by a viewer who went offline is replaced.
     */
    private void redraw(final Player viewer) {
        final UUID id = viewer.getUniqueId();
        // putIfAbsent claims the slot; a pending entry for a viewer still online means the refresh
        // already scheduled will show this skin too.
        final Player pending = this.redrawQueued.putIfAbsent(id, viewer);
        if (pending != null && pending.isOnline()) {
            return; // a refresh is already on its way - it shows this skin as well
        }
        // A stale entry left by a viewer who went offline is overwritten and a fresh refresh is
        // scheduled.
        if (pending != null) {
            this.redrawQueued.put(id, viewer);
        }

        try {
            Scheduler.atEntity(this.plugin, viewer, () -> {
                // Removed first, so a skin resolving during this refresh schedules another one
                // instead of being missed.
                this.redrawQueued.remove(id);
                if (!viewer.isOnline()) {
                    return;
                }

                final InventoryView view = viewer.getOpenInventory();
                if (view == null) {
                    return;
                }

                // Only OUR menus - someone may have opened another plugin's
                // inventory since the request was made.
                final InventoryHolder holder = view.getTopInventory().getHolder();
                // Only bounty menus and confirm dialogs are refreshed; any other top inventory is
                // left alone.
                if (holder instanceof BountyMenu menu) {
                    menu.refresh();
                } else if (holder instanceof ConfirmMenu confirm) {
                    confirm.refresh();
                }
            });
        } catch (final RuntimeException shuttingDown) {
            // A dropped repaint is harmless - the next open renders the skin from the cache.
            this.redrawQueued.remove(id);
            this.plugin.getLogger().fine("Head redraw dropped: " + shuttingDown);
        }
    }

    /** Bukkit's own profile lookup, tried first. */
    private static String viaBukkit(final String name) throws Exception {
        // Blocks this async thread for at most 8 seconds; a timeout or lookup error throws, and
        // resolve then falls back to the web lookup.
        final PlayerProfile profile = Bukkit.createPlayerProfile(name).update().get(8, TimeUnit.SECONDS);
        final URL skin = profile == null ? null : profile.getTextures().getSkin();
        return skin == null ? null : skin.toString();
    }

    private static String viaMojang(final String name) throws Exception {
        // Two requests: one turns the name into a profile id, the other returns a session profile
        // whose base64 value holds the texture JSON.
        final String profile = fetch("https://api.mojang.com/users/profiles/minecraft/" + name);
        if (profile == null) {
            return null;
        }

        final String id = between(profile, "\"id\"");
        if (id == null) {
            return null;
        }

        final String session = fetch("https://sessionserver.mojang.com/session/minecraft/profile/" + id);
        if (session == null) {
            return null;
        }

        final String encoded = between(session, "\"value\"");
        if (encoded == null) {
            return null;
        }

        // The decoded value is JSON again; the first url string in it is the result.
        final String json = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        return between(json, "\"url\"");
    }

    /** Pulls the first string value out of "key": "value" - good enough for this one fixed shape. */
    private static String between(final String json, final String key) {
        // Finds the key, then the next colon, then the next pair of double quotes; in {"id":
        // "abc"} the quotes after the colon bracket abc.
        if (json == null) {
            return null;
        }
        final int from = json.indexOf(key);
        if (from < 0) {
            return null;
        }
        final int colon = json.indexOf(':', from);
        final int open = json.indexOf('"', colon + 1);
        final int close = json.indexOf('"', open + 1);
        // Null when either surrounding quote cannot be found.
        return open < 0 || close < 0 ? null : json.substring(open + 1, close);
    }

    private static String fetch(final String url) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection)
                URI.create(url).toURL().openConnection();
        // Connect and read each wait at most five seconds.
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setRequestProperty("User-Agent", "SKBounty");
        try {
            // Any status other than 200 returns null, which viaMojang treats as no result.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream stream = connection.getInputStream()) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs on every path, including the early return for a non-200 status.
            connection.disconnect();
        }
    }
}
