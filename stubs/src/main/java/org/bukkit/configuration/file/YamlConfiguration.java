/* Stand-in for Bukkit's YamlConfiguration: a MemorySection read from and saved to YAML with snakeyaml. */
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends MemorySection {
    public YamlConfiguration() { }

    // As Bukkit: a missing file gives an empty config quietly; a broken one is logged and gives an empty config.
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (NoSuchFileException missing) {
            // nothing to read
        } catch (IOException | InvalidConfigurationException failure) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, failure);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException failure) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", failure);
        }
        return config;
    }

    // Replaces this config's values with the text's; the text must hold a map (or nothing).
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException invalid) {
            throw new InvalidConfigurationException(invalid.getMessage(), invalid);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (root != null) ((Map<?, ?>) root).forEach((key, value) -> map.put(String.valueOf(key), wrap(value)));
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setIndent(2);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String dump = new Yaml(options).dump(toMap());
        // Bukkit writes an empty config as an empty file, not "{}".
        return dump.equals("{}\n") ? "" : dump;
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
