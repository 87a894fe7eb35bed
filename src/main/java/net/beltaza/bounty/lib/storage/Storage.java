/*
 * Rows of string fields keyed by id, grouped in namespaces, kept in memory and written whole to
 * one YAML file on flush. Every method locks the object, since the server thread and the save
 * thread call it at the same time. A file that can't be read makes the constructor throw, so the
 * plugin's start fails instead of overwriting stored bounties with an empty board.
 */
package net.beltaza.bounty.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Namespaced rows of string fields, kept in one YAML file. */
public final class Storage {
    private final File file;
    /** namespace -> id -> field -> value */
    private final Map<String, Map<String, Map<String, String>>> data = new LinkedHashMap<>();
    private boolean dirty;

    Storage(File file) {
        this.file = file;
        if (file.isFile()) {
            read();
        }
    }

    private void read() {
        Object root;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            root = new Yaml().load(reader);
        } catch (IOException | YAMLException broken) {
            throw new IllegalStateException("Cannot read " + file + ": " + broken.getMessage(), broken);
        }
        if (root == null) {
            return;
        }
        if (!(root instanceof Map<?, ?> namespaces)) {
            throw new IllegalStateException("Cannot read " + file + ": it holds no namespaces");
        }
        namespaces.forEach((namespace, rows) -> {
            if (!(rows instanceof Map<?, ?> byId)) {
                throw new IllegalStateException("Cannot read " + file + ": '" + namespace + "' holds no rows");
            }
            Map<String, Map<String, String>> target = new LinkedHashMap<>();
            byId.forEach((id, fields) -> {
                // Refused, since an empty row in its place would be written back over it.
                if (!(fields instanceof Map<?, ?> values)) {
                    throw new IllegalStateException("Cannot read " + file + ": row '" + id + "' holds no fields");
                }
                Map<String, String> row = new LinkedHashMap<>();
                values.forEach((key, value) -> row.put(String.valueOf(key), value == null ? "" : String.valueOf(value)));
                target.put(String.valueOf(id), row);
            });
            data.put(String.valueOf(namespace), target);
        });
    }

    /** A copy of every row of the namespace, keyed by id. */
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        data.getOrDefault(namespace, Map.of()).forEach((id, fields) -> copy.put(id, new LinkedHashMap<>(fields)));
        return copy;
    }

    public synchronized void write(String namespace, String id, Map<String, String> fields) {
        data.computeIfAbsent(namespace, ignored -> new LinkedHashMap<>()).put(id, new LinkedHashMap<>(fields));
        dirty = true;
    }

    public synchronized void delete(String namespace, String id) {
        Map<String, Map<String, String>> rows = data.get(namespace);
        if (rows != null && rows.remove(id) != null) {
            dirty = true;
        }
    }

    /** Writes the file when anything changed: to a temporary file first, then moved over the old one. */
    public synchronized void flush() {
        if (!dirty) {
            return;
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Path target = file.toPath();
        Path temporary = target.resolveSibling(file.getName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                new Yaml(options).dump(data, writer);
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failed) {
            throw new UncheckedIOException("Could not write " + file, failed);
        }
        dirty = false;
    }

    public synchronized void close() {
        flush();
    }
}
