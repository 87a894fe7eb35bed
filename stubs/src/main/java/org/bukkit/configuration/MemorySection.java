/* Stand-in for Bukkit's MemorySection: an ordered in-memory ConfigurationSection. */
package org.bukkit.configuration;

import java.util.*;

/**
 * No defaults are kept here, so getString(path), getDouble(path) and contains give null, 0 or
 * false for an unset path, where Bukkit's MemorySection would first look in the root's default
 * section.
 */
public class MemorySection implements ConfigurationSection {
    // Insertion order, so saved files keep the order they were read in.
    protected final Map<String, Object> map = new LinkedHashMap<>();

    protected MemorySection() { }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection child) {
                child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public Object get(String path) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection section ? section.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, wrap(value));
            }
            return;
        }
        String key = path.substring(0, dot);
        Object child = map.get(key);
        if (!(child instanceof MemorySection)) {
            if (value == null) return;
            child = new MemorySection();
            map.put(key, child);
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    // Maps (and other sections) become sections of their own, so a set map reads back like a loaded one.
    protected static Object wrap(Object value) {
        if (value instanceof MemorySection section) value = section.toMap();
        if (value instanceof Map<?, ?> source) {
            MemorySection section = new MemorySection();
            source.forEach((key, child) -> section.map.put(String.valueOf(key), wrap(child)));
            return section;
        }
        return value;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection child ? child.toMap() : value));
        return out;
    }

    @Override public String getString(String path) { return getString(path, null); }

    // As Bukkit: any value gives its text, so a number reads as a string too.
    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override public double getDouble(String path) { return getDouble(path, 0D); }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean flag ? flag : def;
    }

    // As Bukkit: strings and plain scalars of the list, other entries skipped; empty when missing.
    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof String || entry instanceof Number || entry instanceof Boolean
                        || entry instanceof Character) {
                    out.add(String.valueOf(entry));
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
