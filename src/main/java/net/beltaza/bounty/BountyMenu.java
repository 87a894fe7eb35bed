/*
 * Renders a paged inventory menu of bounties from the plugin's store, narrowed by a lowercase
 * target-name search and ordered by a cycling sort mode. Each draw rebuilds the filtered list,
 * pulls the page back into range, renders the configured layout and paging, then fills the
 * filler-symbol slots with head items while recording which target each slot shows. Clicks check
 * that slot map first and only then the configured action for the slot. Page and sort changes
 * either redraw in place or open a fresh menu when the title text would change; search closes the
 * menu and the prompt's answer opens a new one with the same sort.
 */
package net.beltaza.bounty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.bounty.lib.gui.ItemSpec;
import net.beltaza.bounty.lib.gui.Menu;
import net.beltaza.bounty.lib.gui.MenuConfig;
import net.beltaza.bounty.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** The bounty list: paged, sortable and searchable by target name. */
public final class BountyMenu extends Menu {

    private final BountyPlugin plugin;
    private final MenuConfig config;

    /** Layout slots that hold heads, in order. */
    private final List<Integer> headSlots;

    private int page;
    private SortMode sort;
    /** Case-insensitive target-name filter; null when no search is active. */
    private String query;
    /** Which bounty each head slot shows, rebuilt on every draw. */
    private final Map<Integer, UUID> drawn = new HashMap<>();
    /** The filtered, sorted view, computed once per render. */
    private List<Bounty> shown;

    public BountyMenu(Player viewer, BountyPlugin plugin) {
        this(viewer, plugin, 0, plugin.defaultSort(), null);
    }

    public BountyMenu(Player viewer, BountyPlugin plugin, int page, SortMode sort, String query) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.listMenuConfig();
        // The order of these filler-symbol slots is the order in which a page's ranks are laid
        // out.
        this.headSlots = config.layout().slotsOf(config.fillerSymbol());
        // Only the lower bound is enforced here; the upper bound depends on the store's contents
        // and is applied in draw().
        this.page = Math.max(0, page);
        this.sort = sort == null ? plugin.defaultSort() : sort;
        // Lowercasing with Locale.ROOT here and on target names in build() makes matching
        // case-insensitive whatever the server locale; a blank query becomes null, which turns
        // filtering off.
        this.query = (query == null || query.isBlank()) ? null : query.toLowerCase(Locale.ROOT);
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), placeholders());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    /** Whether the configured title references a token that only changes when the menu is reopened. */
    private boolean titleUses(String token) {
        // The percent signs are part of the match, so "%max_page%" does not count as "%page%";
        // that is why turnTo() checks both tokens.
        return config.title().contains("%" + token + "%");
    }

    private List<Bounty> current() {
        // Built on demand because title() can read placeholders before draw() runs; draw()
        // replaces this cache on every render.
        if (shown == null) shown = build();
        return shown;
    }

    /** Builds the sorted view, narrowed to matching target names while a search is active. */
    private List<Bounty> build() {
        List<Bounty> view = plugin.store().view(sort);
        if (query == null) return view;
        List<Bounty> matches = new ArrayList<>();
        for (Bounty bounty : view) {
            if (bounty.targetName().toLowerCase(Locale.ROOT).contains(query)) matches.add(bounty);
        }
        return matches;
    }

    private int perPage() {
        // The floor of 1 keeps pageCount() from dividing by zero and keeps the page stride
        // positive when the layout has no filler slots.
        return Math.max(1, headSlots.size());
    }

    private int pageCount() {
        // For example, 23 bounties across 21 head slots gives ceil(23 / 21.0) = 2 pages; an empty
        // list still reports 1, so page 0 is always valid.
        return Math.max(1, (int) Math.ceil(current().size() / (double) perPage()));
    }

    private Map<String, String> placeholders() {
        Map<String, String> map = new HashMap<>();
        // The page is zero-based internally and shown one-based.
        map.put("page", String.valueOf(page + 1));
        map.put("max_page", String.valueOf(pageCount()));
        // The totals cover the whole store, while %count% below is the size of the filtered view.
        map.put("total_bounties", String.valueOf(plugin.store().size()));
        map.put("total_value", BountyPlugin.money(plugin.store().totalValue()));
        map.put("viewer", viewer.getName());
        map.put("own_bounty", BountyPlugin.money(plugin.store().amountOn(viewer.getUniqueId())));
        map.put("sort", plugin.sortName(sort));
        map.put("search", query == null ? "" : query);
        map.put("count", String.valueOf(current().size()));
        // One %sort_<id>% line per mode, rendered against the current sort, with %sort% naming that mode.
        for (SortMode mode : SortMode.values()) {
            // Inside each sort line, %sort% names that line's own mode, while the outer %sort% key
            // names the active mode.
            map.put("sort_" + mode.id(),
                    Text.apply(plugin.sortLine(mode, sort), Map.of("sort", plugin.sortName(mode))));
        }
        return map;
    }

    @Override
    protected void draw() {
        // Rebuild on every render so the heads reflect the store's latest state.
        shown = build();
        // Pull the current page back in range if the list shrank.
        if (page >= pageCount()) page = pageCount() - 1;

        // Computed after the rebuild and clamp so page, max_page and count match what this render
        // shows.
        Map<String, String> map = placeholders();
        config.render(getInventory(), map, config.fillerSymbol());
        config.paging(getInventory(), page, pageCount());
        drawHeads(map);

        // With search disabled, its buttons stay blank instead of showing a control that can't work.
        if (!plugin.searchEnabled()) {
            for (int slot : config.slotsOfAction("search")) {
                // Configured action slots are bounds-checked before clearing because they may lie
                // outside the inventory.
                if (slot >= 0 && slot < getInventory().getSize()) {
                    getInventory().setItem(slot, null);
                }
            }
        }
    }

    /** Fills the head slots with the current page, which is empty when nobody is wanted. */
    private void drawHeads(Map<String, String> map) {
        drawn.clear();
        List<Bounty> bounties = current();
        ItemSpec headTemplate = config.item("bounty_head");
        // For example, page index 2 with 21 head slots starts at list index 42, which is shown as
        // rank 43.
        int firstIndex = page * perPage();

        for (int i = 0; i < headSlots.size(); i++) {
            int slot = headSlots.get(i);
            int rank = firstIndex + i;

            // A missing head template clears every head slot and leaves drawn empty, so clicks on
            // those slots fall through to slot actions.
            if (headTemplate == null || rank >= bounties.size()) {
                getInventory().setItem(slot, null);
                continue;
            }

            Bounty bounty = bounties.get(rank);
            getInventory().setItem(slot, head(headTemplate, bounty, rank + 1, map));
            // Only slots that received a head are recorded; empty head slots stay out of drawn, so
            // onClick treats them as ordinary action slots.
            drawn.put(slot, bounty.target());
        }
    }

    private ItemStack head(ItemSpec template, Bounty bounty, int rank, Map<String, String> shared) {
        // A copy keeps each head's own keys out of the shared map that the next head starts from.
        Map<String, String> map = new HashMap<>(shared);
        map.put("player", bounty.targetName());
        map.put("amount", BountyPlugin.money(bounty.amount()));
        map.put("rank", String.valueOf(rank));
        map.put("setter", bounty.lastSetterName());
        map.put("age", age(System.currentTimeMillis() - bounty.updatedAt()));
        map.put("wanted_for", age(System.currentTimeMillis() - bounty.createdAt()));
        // A target counts as online only when Bukkit.getPlayer finds them.
        map.put("status", plugin.statusText(Bukkit.getPlayer(bounty.target()) != null));
        // No skin is passed when skins are turned off, so the template builds without one.
        return template.build(map, plugin.showSkins() ? plugin.skins().get(bounty.targetName(), viewer) : null);
    }

    /** Compact elapsed time, the two largest units that apply. */
    private static String age(long millis) {
        // Negative differences count as zero. For example, 90,061,000 ms is 90,061 s: 1 day, 3,661
        // s left gives 1 hour, so the result is "1d 1h" and the minute is dropped.
        long seconds = Math.max(0L, millis) / 1000L;
        long days = seconds / 86400L;
        long hours = (seconds % 86400L) / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Only the menu's own inventory; clicking around in a player's own inventory stays free.
        if (!clickedTopInventory(event)) return;

        int slot = event.getSlot();

        // Heads come first: a head in a slot that a nav rule also covers stays a head.
        UUID wanted = drawn.get(slot);
        if (wanted != null) {
            if (plugin.headClickShowsInfo()) {
                Bounty bounty = plugin.store().get(wanted);
                // The bounty may have been removed since the last draw, so the name falls back to
                // "?" while the stored UUID is still passed.
                plugin.sendLookup(viewer, bounty == null ? "?" : bounty.targetName(), wanted);
                plugin.sounds().play(viewer, "click");
            }
            // With the toggle off, a head click does nothing; it does not fall through to an
            // action in the same slot.
            return;
        }

        // Navigation and actions resolve by slot.
        String action = config.actionAt(slot);
        if (action == null) return;
        switch (action) {
            case "next" -> turnTo(page + 1);
            case "previous" -> turnTo(page - 1);
            case "first" -> turnTo(0);
            case "sort" -> changeSort();
            case "search" -> startSearch();
            case "refresh" -> {
                refresh();
                plugin.sounds().play(viewer, "click");
            }
            case "close" -> viewer.closeInventory();
            default -> { /* an action this version doesn't know: ignore rather than guess */ }
        }
    }

    private void turnTo(int target) {
        // When the clamped page equals the current one, such as "next" on the last page, nothing
        // happens and no sound plays.
        int clamped = Math.max(0, Math.min(target, pageCount() - 1));
        if (clamped == page) return;
        page = clamped;
        plugin.sounds().play(viewer, "page");
        // Paging keeps both the sort and a live search, so a filtered list stays filtered.
        // Only reopen when the title reads %page% -- see changeSort().
        if (titleUses("page") || titleUses("max_page")) {
            // Reopening builds a new title from the new page; this instance is not reused.
            new BountyMenu(viewer, plugin, page, sort, query).open();
        } else {
            refresh();
        }
    }

    /** Cycling the sort resets to page one: the head you meant to see has moved. */
    private void changeSort() {
        sort = sort.next();
        // The page is reset before the reopen check, so both paths start at the first page.
        page = 0;
        plugin.sounds().play(viewer, "click");
        // The title is only rebuilt by reopening the menu, so reopen only when it shows %sort%;
        // otherwise redraw in place.
        if (titleUses("sort")) {
            new BountyMenu(viewer, plugin, 0, sort, query).open();
        } else {
            refresh();
        }
    }

    /** Prompts for a case-insensitive target-name filter; empty input clears the search. */
    private void startSearch() {
        if (!plugin.searchEnabled()) return;
        plugin.sounds().play(viewer, "click");
        viewer.closeInventory();
        plugin.tell(viewer, "search-prompt");

        // The sort is copied now because this menu is closed and the callback builds a fresh menu
        // from it.
        SortMode keepSort = sort;
        plugin.prompt().ask(viewer, input -> {
            if (input == null || input.isBlank()) {
                plugin.tell(viewer, "search-cleared");
                // Both branches open at page 0, since the old page index has no meaning for a
                // different result set.
                new BountyMenu(viewer, plugin, 0, keepSort, null).open();
            } else {
                new BountyMenu(viewer, plugin, 0, keepSort, input).open();
            }
        });
    }
}
