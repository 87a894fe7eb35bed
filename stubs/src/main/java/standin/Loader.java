/* Stand-in for Bukkit's plugin loader: reads plugin.yml, makes the main class, registers commands and permissions. */
package standin;

import java.io.*;
import java.net.URL;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class Loader {
    // What a plugin gets from the server; enabled is flipped by the server only.
    public record Context(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader,
            Logger logger, AtomicBoolean enabled) { }

    private static final ThreadLocal<Context> NEXT = new ThreadLocal<>();

    private Loader() { }

    // Set only while the loader constructs a plugin, for JavaPlugin's constructor.
    public static Context context() { return NEXT.get(); }

    static JavaPlugin load(StandInServer server, ClassLoader loader) throws Exception {
        URL url = loader.getResource("plugin.yml");
        if (url == null) throw new IllegalArgumentException("No plugin.yml on the plugin's class path");
        Map<?, ?> yml;
        try (InputStream in = url.openStream()) {
            yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        // A missing version becomes the text "null" here, where Bukkit refuses a plugin.yml
        // without one.
        PluginDescriptionFile description = new PluginDescriptionFile(required(yml, "name"),
                String.valueOf(yml.get("version")), required(yml, "main"));
        Context context = server.context(description, loader);
        JavaPlugin plugin;
        NEXT.set(context);
        try {
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } finally {
            NEXT.remove();
        }
        server.add(plugin, context);
        if (yml.get("commands") instanceof Map<?, ?> commands) {
            commands.forEach((name, spec) -> {
                PluginCommand command = new PluginCommand(String.valueOf(name), plugin);
                // Registered under the bare name and its aliases only, without the
                // '<plugin>:<name>' forms that Bukkit's command map also adds.
                server.addCommand(command.getName(), command);
                Object aliases = spec instanceof Map<?, ?> map ? map.get("aliases") : null;
                if (aliases instanceof List<?> list) {
                    list.forEach(alias -> server.addCommand(String.valueOf(alias), command));
                } else if (aliases != null) {
                    server.addCommand(String.valueOf(aliases), command);
                }
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((name, spec) -> {
                Object kind = spec instanceof Map<?, ?> map ? map.get("default") : null;
                server.permissionDefaults.put(String.valueOf(name).toLowerCase(Locale.ROOT), kind(kind));
            });
        }
        return plugin;
    }

    private static String required(Map<?, ?> yml, String key) {
        Object value = yml.get(key);
        if (value == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        return value.toString();
    }

    // Bukkit's PermissionDefault: true, false, op (also the default) and not op (also notop, !op).
    private static String kind(Object value) {
        String text = value == null ? "op" : value.toString().trim().toLowerCase(Locale.ROOT);
        if (text.equals("true") || text.equals("false")) return text;
        // Any other text counts as op here, where Bukkit refuses a permission default it does not
        // know.
        return text.startsWith("!") || text.startsWith("not") ? "not op" : "op";
    }
}
