/*
 * Normalises a typed amount by trimming it, lower-casing it and stripping `$`, `_` and spaces. It
 * then decides whether a comma is a decimal or a thousands separator and peels off one trailing
 * suffix letter as a multiplier. The result is a positive finite double, or INVALID (-1) for
 * anything else.
 */
package net.beltaza.bounty;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Parses money amounts with configurable single-letter suffixes and tolerant dot/comma separators. */
public final class Amounts {
    public static final double INVALID = -1D;

    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?|\\.\\d+");

    public static double parse(String raw, Map<Character, Double> suffixes) {
        if (raw == null) {
            return INVALID;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT).replace("$", "").replace("_", "").replace(" ", "");
        if (value.isEmpty()) {
            return INVALID;
        }

        int comma = value.indexOf(',');
        if (comma >= 0) {
            int decimals = 0;
            for (int index = comma + 1; index < value.length() && Character.isDigit(value.charAt(index)); index++) {
                decimals++;
            }
            // A lone comma counts as decimal unless exactly three digits follow it: "1,5" gives
            // 1.5 and "1,500" gives 1500. "1,000,000" has two commas, so every comma is dropped.
            boolean decimal = value.indexOf('.') < 0 && comma == value.lastIndexOf(',') && decimals != 3;
            value = decimal ? value.replace(',', '.') : value.replace(",", "");
        }

        double factor = 1D;
        // Only the final character is looked up, and input is already lower-cased, so suffix keys
        // must be lower-case letters. For example, "2.5k" with k mapped to 1000 gives 2500.
        Double suffix = suffixes.get(value.charAt(value.length() - 1));
        if (suffix != null) {
            factor = suffix;
            value = value.substring(0, value.length() - 1);
        }
        if (value.isEmpty() || !NUMBER.matcher(value).matches()) {
            return INVALID;
        }
        try {
            double result = Double.parseDouble(value) * factor;
            // The pattern has no sign, so the result can't be negative. Zero, as in "0" or "0k",
            // is still rejected here, as is an infinite product.
            return Double.isFinite(result) && result > 0D ? result : INVALID;
        } catch (NumberFormatException silent) {
            return INVALID;
        }
    }

    private Amounts() {
    }
}
