/* Stand-in for CraftBukkit's server: plugins, players, permissions, events, commands and services. */
package standin;

import io.papermc.paper.threadedregions.scheduler.*;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.*;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.profile.PlayerProfile;

public final class StandInServer implements Server, PluginManager, ServicesManager {
    private final Path dir;
    private final PrintStream out;
    private final Logger logger;
    final Ticks scheduler = new Ticks(this);
    final Board board = new Board();
    final Bank bank = new Bank();
    Papi papi;
    private final Map<Plugin, Loader.Context> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<Plugin> disabling = ConcurrentHashMap.newKeySet();
    private final Map<String, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, StandInPlayer> seen = new ConcurrentHashMap<>(); // everyone who joined this run
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>(); // "<name> <permission>", lower case
    final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private volatile List<Registration> handlers = List.of();

    final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print("[console] " + message); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> type,
            EventPriority priority, boolean ignoreCancelled) { }

    StandInServer(Path dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
        this.logger = newLogger(null);
    }

    // Every line the console shows goes through here; the section sign prints as '&'.
    void print(String line) {
        synchronized (out) { out.println(line.replace('\u00a7', '&')); }
    }

    private Logger newLogger(String plugin) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        String prefix = plugin == null ? "" : "[" + plugin + "] ";
        SimpleFormatter formatter = new SimpleFormatter();
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder("[" + record.getLevel().getName() + "] " + prefix)
                        .append(formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append('\n').append(trace.toString().stripTrailing());
                }
                print(line.toString());
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return log;
    }

    // ---- plugins

    Loader.Context context(PluginDescriptionFile description, ClassLoader loader) {
        return new Loader.Context(this, description, dir.resolve("plugins").resolve(description.getName()).toFile(),
                loader, newLogger(description.getName()), new AtomicBoolean());
    }

    void add(Plugin plugin, Loader.Context context) {
        plugins.put(plugin, context);
    }

    private Loader.Context side(String name) {
        return context(new PluginDescriptionFile(name, "stand-in", "standin." + name), null);
    }

    // Vault, PlaceholderAPI, [TAB], then the plugin under test, each enabled in that order.
    void start(ClassLoader loader, boolean vault, boolean tab) {
        if (vault) {
            SimplePlugin plugin = new SimplePlugin(side("Vault")) {
                @Override public void onEnable() { register(Economy.class, bank, this); }
            };
            add(plugin, plugin.context);
        }
        papi = new Papi(side("PlaceholderAPI"));
        add(papi, papi.context);
        if (tab) {
            SimplePlugin plugin = new SimplePlugin(side("TAB"));
            add(plugin, plugin.context);
        }
        try {
            Loader.load(this, loader);
        } catch (Throwable failure) {
            logger.log(Level.SEVERE, "Could not load the plugin", failure);
        }
        List.copyOf(plugins.keySet()).forEach(this::enable);
    }

    private void enable(Plugin plugin) {
        // Fires no PluginEnableEvent, unlike Bukkit.
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        // Enabled before onEnable, as in Bukkit, so onEnable may register listeners and tasks.
        plugins.get(plugin).enabled().set(true);
        try {
            plugin.onEnable();
        } catch (Throwable failure) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", failure);
            disablePlugin(plugin);
        }
    }

    // The plugin under test first, then the others.
    void stop() {
        List<Plugin> all = new ArrayList<>(plugins.keySet());
        Collections.reverse(all);
        all.forEach(this::disablePlugin);
        scheduler.shutdown();
    }

    @Override
    public Plugin getPlugin(String name) {
        synchronized (plugins) {
            return plugins.keySet().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    // Idempotent: the plugin may disable itself inside onEnable and again at shutdown.
    @Override
    public void disablePlugin(Plugin plugin) {
        Loader.Context context = plugins.get(plugin);
        if (context == null || !context.enabled().get() || !disabling.add(plugin)) return;
        try {
            // Fires no PluginDisableEvent, unlike Bukkit.
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                plugin.onDisable();
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(),
                        failure);
            }
            context.enabled().set(false);
            scheduler.cancelTasks(plugin);
            unregisterAll(plugin);
            services.values().removeIf(provider -> provider.getPlugin() == plugin);
        } finally {
            disabling.remove(plugin);
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // Keeps one provider per service, with the last one winning, no priority and no
        // ServiceRegisterEvent; Bukkit keeps every provider ordered by ServicePriority and hands
        // out the highest.
        services.put(service, new RegisteredServiceProvider<>(provider, plugin));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    // ---- events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        List<Registration> found = new ArrayList<>();
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // A method with the wrong parameters is skipped silently here, where Bukkit logs an
            // invalid EventHandler signature.
            if (handler == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            // Listener classes are often not public.
            method.setAccessible(true);
            found.add(new Registration(plugin, listener, method, method.getParameterTypes()[0], handler.priority(),
                    handler.ignoreCancelled()));
        }
        synchronized (this) {
            List<Registration> all = new ArrayList<>(handlers);
            all.addAll(found);
            all.sort(Comparator.comparing(Registration::priority)); // stable: registration order within a priority
            handlers = List.copyOf(all);
        }
    }

    public synchronized void unregisterAll(Plugin plugin) {
        handlers = handlers.stream().filter(handler -> handler.plugin() != plugin).toList();
    }

    // Runs on the calling thread; one failing handler does not stop the others.
    @Override
    public void callEvent(Event event) {
        for (Registration handler : handlers) {
            // Events match by isInstance, so a handler on a superclass gets every subclass event,
            // while Bukkit goes by the handler list each event class declares. There is also no
            // thread check, where Bukkit throws IllegalStateException for an asynchronous event
            // fired on the main thread or a synchronous one off it.
            if (!handler.type().isInstance(event)
                    || handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException failure) {
                Throwable cause = failure instanceof InvocationTargetException thrown ? thrown.getCause() : failure;
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getDescription().getFullName(), cause);
            }
        }
    }

    // ---- players

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    List<StandInPlayer> players() {
        synchronized (online) { return List.copyOf(online.values()); }
    }

    StandInPlayer online(String name) { return online.get(key(name)); }
    StandInPlayer seen(String name) { return seen.get(key(name)); }

    StandInPlayer join(String name, boolean op) throws Exception {
        UUID id = offlineId(name);
        // A skin of its own for each player: a hash of the uuid, like a texture id.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(id.toString().getBytes(StandardCharsets.UTF_8));
        URL skin = URI.create("https://textures.minecraft.net/texture/" + HexFormat.of().formatHex(hash)).toURL();
        StandInPlayer player = new StandInPlayer(this, name, id, op, skin);
        online.put(key(name), player);
        seen.put(key(name), player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        online.remove(key(player.getName()));
        player.left();
    }

    // Fired off the server thread like Bukkit's chat; the console waits for it, for a steady order.
    void chat(StandInPlayer player, String text) throws Exception {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        CompletableFuture.runAsync(() -> callEvent(event)).get();
        if (!event.isCancelled()) {
            // Each online player gets the line, and the event's recipient set and format are
            // ignored, although Bukkit applies both.
            players().forEach(other -> other.sendMessage("<" + player.getName() + "> " + event.getMessage()));
        }
    }

    void grant(String name, String permission, boolean value) {
        grants.put(key(name) + " " + key(permission), value);
    }

    // A grant or denial first, then the plugin.yml default; unknown permissions are for ops.
    boolean permitted(StandInPlayer player, String permission) {
        Boolean grant = grants.get(key(player.getName()) + " " + key(permission));
        // Permission children from plugin.yml are not followed: granting a parent gives none of
        // its children here, unlike Bukkit.
        if (grant != null) return grant;
        String kind = permissionDefaults.getOrDefault(key(permission), "op");
        return switch (kind) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    @Override public Player getPlayerExact(String name) { return online(name); }

    @Override
    public Player getPlayer(UUID id) {
        return players().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return players(); }

    /**
     * Neither overload rejects a profile with both id and name null, which Bukkit refuses with
     * IllegalArgumentException.
     */
    @Override public PlayerProfile createPlayerProfile(String name) { return new Profile(null, name, null); }

    @Override public PlayerProfile createPlayerProfile(UUID id, String name) { return new Profile(id, name, null); }

    // ---- commands

    void addCommand(String label, PluginCommand command) {
        commands.putIfAbsent(key(label), command);
    }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(key(name)); }

    // Words split on single spaces, empty ones dropped; the executor's failures are logged, not thrown.
    void dispatch(CommandSender sender, String line) {
        String[] words = Arrays.stream(line.split(" ")).filter(word -> !word.isEmpty()).toArray(String[]::new);
        PluginCommand command = words.length == 0 ? null : getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        Plugin owner = command.getPlugin();
        try {
            if (!owner.isEnabled()) {
                throw new IllegalStateException("Cannot execute command '" + words[0] + "' in plugin "
                        + owner.getDescription().getFullName() + " - plugin is disabled.");
            }
            CommandExecutor executor = command.getExecutor();
            if (executor != null) {
                // The permission set on the command is not checked, and a false return sends no
                // usage message, both unlike Bukkit.
                executor.onCommand(sender, command, key(words[0]), Arrays.copyOfRange(words, 1, words.length));
            }
        } catch (Throwable failure) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + owner.getDescription().getFullName(), failure);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
    }

    // Empty words kept, so a trailing space asks for the next argument.
    List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        // For a single word Bukkit completes command names, but here that gives an empty list.
        if (words.length == 1 || command == null || !command.getPlugin().isEnabled()) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        TabCompleter completer = command.getTabCompleter();
        if (completer == null && command.getExecutor() instanceof TabCompleter executor) completer = executor;
        List<String> result = null;
        try {
            result = completer == null ? null : completer.onTabComplete(sender, command, key(words[0]), args);
        } catch (Throwable failure) {
            logger.log(Level.SEVERE, "Unhandled exception during tab completion for command '/" + line + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), failure);
            return List.of();
        }
        if (result != null) return result;
        // Bukkit's fallback: online players whose names start with the last word.
        String last = key(args[args.length - 1]);
        return players().stream().map(Player::getName).filter(name -> key(name).startsWith(last)).toList();
    }

    // ---- the rest of Server

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public org.bukkit.scheduler.BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return this; }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, "
                    + "between 9 and 54 slots (" + size + ")");
        }
        return new StandInInventory(holder, size, title);
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // Paper returns this and the async scheduler on any Paper server, not only on Folia, but
        // the stub throws for both.
        throw new UnsupportedOperationException("the stand-in is not Folia");
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        throw new UnsupportedOperationException("the stand-in is not Folia");
    }
}
