/*
 * The orders the bounty board can be shown in. Each has a stable id (for settings and the
 * %sort_<id>% tokens), a built-in display name and a comparator; next() cycles through them in
 * declaration order and byId() falls back to HIGHEST for an unknown id.
 */
package net.beltaza.bounty;

import java.util.Comparator;

/** An order the bounty board can be sorted in. */
public enum SortMode {
    HIGHEST("highest", "Highest bounty", Comparator.comparingDouble(Bounty::amount).reversed()
            .thenComparing(Bounty::targetName, String.CASE_INSENSITIVE_ORDER)),
    /** Most recently raised first. */
    NEWEST("newest", "Newest", Comparator.comparingLong(Bounty::updatedAt).reversed()),
    NAME("name", "Name (A-Z)", Comparator.comparing(Bounty::targetName, String.CASE_INSENSITIVE_ORDER));

    private final String id;
    private final String display;
    private final Comparator<Bounty> comparator;

    SortMode(String id, String display, Comparator<Bounty> comparator) {
        this.id = id;
        this.display = display;
        this.comparator = comparator;
    }

    public String id() {
        return id;
    }

    public String display() {
        return display;
    }

    public Comparator<Bounty> comparator() {
        return comparator;
    }

    public SortMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public static SortMode byId(String id) {
        for (SortMode mode : values()) {
            if (mode.id.equalsIgnoreCase(id)) {
                return mode;
            }
        }
        return HIGHEST;
    }
}
