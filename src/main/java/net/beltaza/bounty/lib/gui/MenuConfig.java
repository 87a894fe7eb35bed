/*
 * One menu file's layout section: the title, rows of one-character symbols (one string per
 * inventory row), the filler symbol whose slots the code fills itself, and items keyed by their
 * action, each placed wherever its symbol stands. A click resolves to the action of the clicked
 * slot's symbol. Bad entries are logged and left out, so one typo never takes the menu down.
 */
package net.beltaza.bounty.lib.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;

/** A menu file's layout: its title, rows of symbols and the items they place. */
public final class MenuConfig {
    private final String title;
    private final Layout layout;
    private final char fillerSymbol;
    private final Map<String, ItemSpec> items;
    /** action -> the symbol that places it; actions without a symbol are templates for the code */
    private final Map<String, Character> symbols;

    /** The grid of symbols, row by row. */
    public static final class Layout {
        private final List<String> rows;

        private Layout(List<String> rows) {
            this.rows = rows;
        }

        /** The slots that hold this symbol, in slot order. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < rows.size() * 9; slot++) {
                if (symbolAt(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }

        private char symbolAt(int slot) {
            return slot < 0 || slot >= rows.size() * 9 ? ' ' : rows.get(slot / 9).charAt(slot % 9);
        }
    }

    private MenuConfig(String title, Layout layout, char fillerSymbol, Map<String, ItemSpec> items,
                       Map<String, Character> symbols) {
        this.title = title;
        this.layout = layout;
        this.fillerSymbol = fillerSymbol;
        this.items = items;
        this.symbols = symbols;
    }

    public static MenuConfig load(ConfigurationSection yaml, String path, Logger logger) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) {
            logger.warning("Menu layout '" + path + "' is missing - the menu is drawn empty.");
            return new MenuConfig("", new Layout(List.of(" ".repeat(9))), ' ', Map.of(), Map.of());
        }
        String filler = section.getString("filler-symbol", " ");
        char fillerSymbol = filler == null || filler.isEmpty() ? ' ' : filler.charAt(0);

        Map<String, ItemSpec> items = new LinkedHashMap<>();
        Map<String, Character> symbols = new LinkedHashMap<>();
        ConfigurationSection itemSection = section.getConfigurationSection("items");
        for (String action : itemSection == null ? List.<String>of() : itemSection.getKeys(false)) {
            ConfigurationSection item = itemSection.getConfigurationSection(action);
            Material material = item == null ? null : Material.matchMaterial(item.getString("material", ""));
            if (material == null) {
                logger.warning("Menu item '" + action + "' has no known material - left out.");
                continue;
            }
            items.put(action, new ItemSpec(material, item.getString("name"), item.getStringList("lore")));
            String symbol = item.getString("symbol", "");
            if (symbol != null && !symbol.isEmpty()) {
                symbols.put(action, symbol.charAt(0));
            }
        }

        List<String> rows = new ArrayList<>();
        for (String row : section.getStringList("rows")) {
            // Short rows are padded with empty slots and long ones cut, so every row is 9 wide.
            rows.add((row + " ".repeat(9)).substring(0, 9));
        }
        return new MenuConfig(section.getString("title", ""), new Layout(rows), fillerSymbol, items, symbols);
    }

    public String title() {
        return title;
    }

    public int rows() {
        return layout.rows.size();
    }

    public char fillerSymbol() {
        return fillerSymbol;
    }

    public Layout layout() {
        return layout;
    }

    /** The item configured for an action, or null. */
    public ItemSpec item(String action) {
        return items.get(action);
    }

    /** The action whose symbol stands in the slot, or null. */
    public String actionAt(int slot) {
        char symbol = layout.symbolAt(slot);
        for (Map.Entry<String, Character> entry : symbols.entrySet()) {
            if (entry.getValue() == symbol) {
                return entry.getKey();
            }
        }
        return null;
    }

    public List<Integer> slotsOfAction(String action) {
        Character symbol = symbols.get(action);
        return symbol == null ? List.of() : layout.slotsOf(symbol);
    }

    /** Draws every slot from the layout. */
    public void render(Inventory inventory, Map<String, String> tokens) {
        render(inventory, tokens, null);
    }

    /** Draws every slot from the layout except those of {@code leave}, which the caller fills. */
    public void render(Inventory inventory, Map<String, String> tokens, Character leave) {
        for (int slot = 0; slot < rows() * 9; slot++) {
            char symbol = layout.symbolAt(slot);
            if (leave != null && symbol == leave) {
                continue;
            }
            String action = actionAt(slot);
            inventory.setItem(slot, action == null ? null : items.get(action).build(tokens, null));
        }
    }

    /** Blanks the buttons that lead nowhere: first and previous on the first page, next on the last. */
    public void paging(Inventory inventory, int page, int pages) {
        if (page <= 0) {
            clear(inventory, "first");
            clear(inventory, "previous");
        }
        if (page >= pages - 1) {
            clear(inventory, "next");
        }
    }

    private void clear(Inventory inventory, String action) {
        for (int slot : slotsOfAction(action)) {
            inventory.setItem(slot, null);
        }
    }
}
