/*
 * Runs a paid bounty board inside a Bukkit plugin. Players pay to put money on another player, and
 * whoever kills that player is paid the total minus a configured tax. start loads the menu files
 * and config into cached fields, opens storage, loads bounties and known names, registers
 * listeners and /bounty, and schedules periodic saves. stop undoes this in reverse, draining the
 * save thread before a last save and closing storage. place runs validate, takes the money, then
 * records the bounty, refunding if recording throws. claim takes the bounty off the board and
 * queues the payout for the killer, putting it back if the economy refuses.
 */
package net.beltaza.bounty;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.beltaza.bounty.lib.config.ConfigFile;
import net.beltaza.bounty.lib.economy.EconomyHook;
import net.beltaza.bounty.lib.gui.MenuConfig;
import net.beltaza.bounty.lib.gui.MenuListener;
import net.beltaza.bounty.lib.platform.Players;
import net.beltaza.bounty.lib.platform.Scheduler;
import net.beltaza.bounty.lib.storage.Storage;
import net.beltaza.bounty.lib.storage.StorageFactory;
import net.beltaza.bounty.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class BountyPlugin extends BountyBase {

    /**
     * CLAMP lowers an oversized amount to the maximum and tells the setter; REJECT refuses it.
     * Only the config value "reject", in any case, selects REJECT.
     */
    private enum OverMaximum { CLAMP, REJECT }

    /**
     * One named thread shared by BountyStore and PlayerNames, so their queued writes run one after
     * another in submission order. stop shuts it down and waits up to 10 seconds before the final
     * save.
     */
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(task -> new Thread(task, "SKBounty-Save"));

    /**
     * Set during start; stop checks several of these for null, since start may have failed before
     * creating them.
     */
    private Storage storage;
    private BountyGlow glow;
    private BountyStore store;
    private PlayerNames names;
    private ChatPrompt prompt;
    private Scheduler.Task saveTask;
    private Sounds sounds;
    private Skins skins;

    /**
     * Kept so that reload can reload the files and applySettings can rebuild listMenu and
     * confirmMenu from their "menu.layout" sections.
     */
    private ConfigFile listMenuFile;
    private ConfigFile confirmMenuFile;
    private MenuConfig listMenu;
    private MenuConfig confirmMenu;

    // Cached setter validation.
    private double minimumAmount;
    /**
     * A configured value of zero or below becomes Double.MAX_VALUE, so validate never clamps or
     * rejects on it.
     */
    private double maximumAmount;
    private OverMaximum overMaximum;
    /**
     * Zero or below turns the per-target total cap off in validate.
     */
    private double maximumTotal;
    private boolean wholeAmounts;
    private boolean allowSelf;
    private boolean allowOfflineTargets;
    /**
     * Held in milliseconds; 0 means no set cooldown.
     */
    private long setCooldownMillis;
    private String exemptPermission;
    /**
     * Starts empty so suffixes() never returns null. Each applySettings swaps in a new immutable
     * map keyed by the lowercase first letter of each suffix.
     */
    private Map<Character, Double> suffixes = Map.of();

    // Confirm menu.
    private boolean confirmEnabled;
    private long confirmClickDelayMillis;

    // Payout.
    private double taxPercent;
    private boolean clearWhenNoKiller;
    private boolean selfKillPays;
    private long claimCooldownMillis;

    // Permissions, alerts and menu display.
    private String permissionUse;
    private String permissionPlace;
    private String permissionAdmin;
    private String mutePermission;
    private boolean announceNew;
    private boolean announceClaims;
    private boolean logToConsole;
    private boolean showSkins;
    private boolean headClickShowsInfo;
    private String statusOnline;
    private String statusOffline;
    private SortMode defaultSort = SortMode.HIGHEST;
    private boolean searchEnabled;

    /** Last time each player placed a bounty, for the set cooldown. */
    private final Map<UUID, Long> lastSetAt = new ConcurrentHashMap<>();

    /** Last time each killer claimed each victim, for the claim cooldown. */
    private final Map<String, Long> lastClaimAt = new ConcurrentHashMap<>();

    @Override
    protected void start() {
        // Both menu files must be loaded before applySettings, which reads their yaml to build the
        // menu layouts.
        listMenuFile = new ConfigFile(this, "menu-bounties.yml").load(true);
        confirmMenuFile = new ConfigFile(this, "menu-confirm.yml").load(true);
        applySettings();

        skins = new Skins(this);

        // The "storage" section of the main config goes to StorageFactory.build. The resulting
        // storage is shared by the store and the names, along with the writer thread.
        storage = StorageFactory.build(this, config().yaml().getConfigurationSection("storage"));
        store = new BountyStore(this, storage, writer);
        names = new PlayerNames(this, storage, writer);
        // Both loads finish before any listener or the command is registered, so handlers only
        // ever run against data that is already in memory.
        store.load();
        names.load();
        glow = new BountyGlow(this);
        // GLOW.md is copied out of the jar only when it is missing, so a server owner's edited
        // copy is never replaced.
        if (!new java.io.File(getDataFolder(), "GLOW.md").exists()) {
            saveResource("GLOW.md", false);
        }

        prompt = new ChatPrompt(this);
        // The prompt needs its cancel words and timeout before it is registered as a listener;
        // reload calls configurePrompt again.
        configurePrompt();

        Bukkit.getPluginManager().registerEvents(new BountyListener(this), this);
        Bukkit.getPluginManager().registerEvents(prompt, this);
        Bukkit.getPluginManager().registerEvents(new MenuListener(this), this);

        // PlaceholderAPI is optional. When it is present but register returns false, startup goes
        // on with only a warning.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (BountyPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skbounty_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        BountyCommand command = new BountyCommand(this);
        // getCommand returns null when plugin.yml does not declare the command, so the null check
        // turns a crash into a logged warning.
        if (getCommand("bounty") != null) {
            getCommand("bounty").setExecutor(command);
            getCommand("bounty").setTabCompleter(command);
        } else {
            getLogger().warning("Command /bounty is missing from plugin.yml.");
        }

        // The interval is at least 30 seconds and is converted to ticks at 20 per second. For
        // example, the default 300 s gives 6000 ticks, used as both the first delay and the
        // period.
        long seconds = Math.max(30,
                config().yaml().getInt("data.save-interval-seconds", 300));
        saveTask = Scheduler.timer(this, () -> store.save(false, false),
                seconds * 20L, seconds * 20L);

        getLogger().info("Bounties: " + store.size() + " active"
                + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    @Override
    protected void stop() {
        // Order matters here. The glow and open menus go first, then the timer is cancelled so no
        // new periodic save is queued. The writer is then drained before the final save(true,
        // true), so the final save cannot interleave with queued ones.
        if (glow != null) {
            glow.stop();
        }
        closeOpenMenus();
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                getLogger().warning("A pending bounty save did not finish within 10s.");
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag for the caller; shutdown still carries on with the final
            // save and closing storage.
            Thread.currentThread().interrupt();
        }
        if (store != null) {
            store.save(true, true);
        }
        if (storage != null) {
            storage.flush();
            storage.close();
        }
        // Removes every listener this plugin registered, including the chat prompt and the menu
        // listener.
        HandlerList.unregisterAll(this);
    }

    private void closeOpenMenus() {
        // Only inventories whose holder is one of this plugin's two menu types are closed, so no
        // menu built from old settings stays open across a reload or shutdown.
        net.beltaza.bounty.lib.gui.Menus.closeAll(this,
                holder -> holder instanceof BountyMenu
                        || holder instanceof ConfirmMenu);
    }

    /** The colour a bountied player glows in, or empty when the glow is not running. */
    public String glowColor(UUID player) {
        return glow == null ? "" : glow.colorFor(player);
    }

    public void reload() {
        // Menus are closed before the config is reread so none keeps acting on the old layouts or
        // settings.
        closeOpenMenus();
        config().load(true, "amount-suffixes");
        listMenuFile.load(true);
        confirmMenuFile.load(true);
        applySettings();
        // glow is null-checked but prompt is not, so reload assumes start ran at least as far as
        // creating the prompt.
        if (glow != null) {
            glow.configure(config().yaml());
        }
        configurePrompt();
    }

    private void configurePrompt() {
        // A missing or empty "search.cancel-words" list falls back to the single word "cancel";
        // the timeout defaults to 30 seconds.
        prompt.configure(config().yaml().getStringList("search.cancel-words").isEmpty()
                ? List.of("cancel") : config().yaml().getStringList("search.cancel-words"),
                config().yaml().getInt("search.timeout-seconds", 30));
    }

    private void applySettings() {
        var yaml = config().yaml();

        // The floor of 0.01 means a configured zero or negative minimum still blocks zero and
        // negative bounties; for example, 0 becomes 0.01.
        minimumAmount = Math.max(0.01, yaml.getDouble("bounty.minimum-amount", 1));
        maximumAmount = yaml.getDouble("bounty.maximum-amount", 1_000_000_000);
        if (maximumAmount <= 0) {
            maximumAmount = Double.MAX_VALUE;
        }
        overMaximum = "reject".equalsIgnoreCase(yaml.getString("bounty.when-above-maximum", "CLAMP"))
                ? OverMaximum.REJECT : OverMaximum.CLAMP;
        maximumTotal = yaml.getDouble("bounty.maximum-total-per-player", 0);
        wholeAmounts = yaml.getBoolean("bounty.whole-amounts-only", true);
        allowSelf = yaml.getBoolean("bounty.allow-self", false);
        allowOfflineTargets = yaml.getBoolean("bounty.allow-offline-targets", true);
        // Negative seconds become 0, which disables the cooldown. Multiplying by 1000L is done in
        // long arithmetic, so 15 becomes 15000 with no int overflow.
        setCooldownMillis = Math.max(0, yaml.getInt("bounty.set-cooldown-seconds", 0)) * 1000L;
        exemptPermission = yaml.getString("bounty.exempt-permission", "skbounty.exempt");

        // Only the first character of each key is used, lowercased, and only positive multipliers
        // are kept. For example, "K: 1000" maps 'k' to 1000.0, while "m: 0" is dropped. When two
        // keys share a first letter, the later one in key order wins.
        Map<Character, Double> parsed = new java.util.HashMap<>();
        var suffixSection = yaml.getConfigurationSection("amount-suffixes");
        if (suffixSection != null) {
            for (String letter : suffixSection.getKeys(false)) {
                if (letter.isEmpty()) {
                    continue;
                }
                double multiplier = suffixSection.getDouble(letter, 0);
                if (multiplier > 0) {
                    parsed.put(Character.toLowerCase(letter.charAt(0)), multiplier);
                }
            }
        }
        // The whole table is replaced at once, so a reader sees either the old map or the new one,
        // never a half-built one.
        suffixes = Map.copyOf(parsed);

        confirmEnabled = yaml.getBoolean("confirm.enabled", true);
        // A negative configured delay is treated as no delay.
        confirmClickDelayMillis = Math.max(0, yaml.getInt("confirm.click-delay-millis", 300));

        // The tax is clamped to 0..100, so 150 becomes 100 and -5 becomes 0. The payout in claim
        // therefore never goes negative from tax.
        taxPercent = Math.min(100, Math.max(0, yaml.getDouble("payout.tax-percent", 0)));
        clearWhenNoKiller = yaml.getBoolean("payout.clear-when-no-killer", false);
        selfKillPays = yaml.getBoolean("payout.self-kill-pays", false);
        claimCooldownMillis = Math.max(0, yaml.getInt("payout.claim-cooldown-seconds", 0)) * 1000L;

        permissionUse = yaml.getString("permissions.use", "skbounty.use");
        permissionPlace = yaml.getString("permissions.place", "skbounty.set");
        permissionAdmin = yaml.getString("permissions.admin", "skbounty.admin");
        mutePermission = yaml.getString("alerts.mute-permission", "skbounty.mute");
        announceNew = yaml.getBoolean("alerts.announce-new-bounties", true);
        announceClaims = yaml.getBoolean("alerts.announce-claims", true);
        logToConsole = yaml.getBoolean("alerts.log-to-console", true);
        showSkins = yaml.getBoolean("menu.show-player-skins", true);
        headClickShowsInfo = yaml.getBoolean("menu.head-click-shows-info", true);
        statusOnline = yaml.getString("menu.status-online", "&#71F521online");
        statusOffline = yaml.getString("menu.status-offline", "&7offline");
        defaultSort = SortMode.byId(yaml.getString("menu.default-sort", "highest"));
        searchEnabled = yaml.getBoolean("search.enabled", true);

        // Rebuilt on every apply, so a reload picks up changed sound settings.
        sounds = new Sounds(yaml.getConfigurationSection("sounds"));

        // Both menu files read their layout from the same "menu.layout" path in their own yaml.
        listMenu = MenuConfig.load(listMenuFile.yaml(), "menu.layout", getLogger());
        confirmMenu = MenuConfig.load(confirmMenuFile.yaml(), "menu.layout", getLogger());
    }

    // ── Accessors ────────────────────────────────────────────────────────────

    public BountyStore store() {
        return store;
    }

    public PlayerNames names() {
        return names;
    }

    public ChatPrompt prompt() {
        return prompt;
    }

    public MenuConfig listMenuConfig() {
        return listMenu;
    }

    public MenuConfig confirmMenuConfig() {
        return confirmMenu;
    }

    public Sounds sounds() {
        return sounds;
    }

    Skins skins() {
        return skins;
    }

    public boolean confirmEnabled() {
        return confirmEnabled;
    }

    public long confirmClickDelayMillis() {
        return confirmClickDelayMillis;
    }

    public boolean showSkins() {
        return showSkins;
    }

    public boolean headClickShowsInfo() {
        return headClickShowsInfo;
    }

    public SortMode defaultSort() {
        return defaultSort;
    }

    public boolean searchEnabled() {
        return searchEnabled;
    }

    public String statusText(boolean online) {
        return online ? statusOnline : statusOffline;
    }

    public Map<Character, Double> suffixes() {
        return suffixes;
    }

    public String permissionUse() {
        return permissionUse;
    }

    public String permissionPlace() {
        return permissionPlace;
    }

    public String permissionAdmin() {
        return permissionAdmin;
    }

    public double taxPercent() {
        return taxPercent;
    }

    public String sortName(SortMode sort) {
        // An entry under "sort-names.<id>" overrides the mode's built-in display name.
        return config().yaml().getString("sort-names." + sort.id(), sort.display());
    }

    public String sortLine(SortMode option, SortMode current) {
        // The current mode uses the "selected" template and the others use the "option" template.
        // The %sort% token is left in the result for the caller to fill.
        String path = option == current ? "sort-line.selected" : "sort-line.option";
        String fallback = option == current ? "&#71F521▶ %sort%" : "&8▶ &f%sort%";
        return config().yaml().getString(path, fallback) ;
    }

    @Override
    public EconomyHook economy() {
        return super.economy();
    }

    @Override
    public ConfigFile config() {
        return super.config();
    }

    // ── Messaging ────────────────────────────────────────────────────────────

    /** Chat message plus, for players, an optional action-bar line. */
    public void tell(CommandSender to, String key, Map<String, String> tokens) {
        // The chat message is always sent. A player also gets an action-bar line, but only when
        // "action-bars.<key>" is non-empty, with the same tokens filled in.
        message(to, key, tokens);
        if (to instanceof Player player) {
            String bar = config().yaml().getString("action-bars." + key, "");
            if (bar != null && !bar.isEmpty()) {
                Text.actionBar(player, Text.apply(bar, tokens));
            }
        }
    }

    public void tell(CommandSender to, String key) {
        tell(to, key, Map.of());
    }

    @Override
    public void message(CommandSender to, String key) {
        super.message(to, key);
    }

    @Override
    public void message(CommandSender to, String key, Map<String, String> tokens) {
        super.message(to, key, tokens);
    }

    /** Tells whether a target has a bounty, with its amount, rank and last setter. */
    public void sendLookup(CommandSender to, String targetName, UUID target) {
        // The "none" reply echoes the name as typed, since there is no entry. The "found" reply
        // uses the stored target name and the rank from store.rankOf.
        Bounty bounty = store.get(target);
        if (bounty == null) {
            tell(to, "check-none", Map.of("player", targetName));
            return;
        }
        tell(to, "check-found", Map.of(
                "player", bounty.targetName(),
                "amount", EconomyHook.format(bounty.amount()),
                "rank", String.valueOf(store.rankOf(target)),
                "setter", bounty.lastSetterName()));
    }

    /**
     * Broadcasts to every player who has not muted the alerts, and always to the acting player;
     * logs once.
     */
    public void broadcast(String key, Map<String, String> tokens, Player actor) {
        // A missing or empty template skips both the broadcast and the console log.
        String template = config().yaml().getString("messages." + key, "");
        if (template == null || template.isEmpty()) {
            return;
        }
        // The prefix is joined before tokens are applied, so tokens inside the prefix are replaced
        // too. The line is converted to chat form once and reused for every player.
        String line = Text.apply(prefix() + template, tokens);
        String chat = Text.chat(line);
        Players.each(this, player -> {
            // The actor always receives the line. An empty mute permission means nobody can mute;
            // otherwise, holders of that permission are skipped.
            if (player.equals(actor) || mutePermission.isEmpty() || !player.hasPermission(mutePermission)) {
                player.sendMessage(chat);
            }
        });
        if (logToConsole) {
            // The console gets the same line with formatting stripped.
            getLogger().info(Text.strip(line));
        }
    }

    /** Formats an amount of money. */
    public static String money(double amount) {
        return EconomyHook.format(amount);
    }

    public static String lower(String value) {
        // Null gives an empty string. Locale.ROOT keeps case folding the same on any server
        // locale.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    // ── Setting ──────────────────────────────────────────────────────────────

    /** Where a typed or menu-picked name points. */
    public record Target(UUID uuid, String name, boolean online) {
    }

    /**
     * Resolves a typed name to a target someone can be bountied on. Online players first, then
     * known player names, then names already on the board.
     */
    public Target lookup(String typed) {
        // Online players win. Only this branch marks the target online, which validate uses for
        // the offline-target rule.
        Player online = Bukkit.getPlayerExact(typed);
        if (online != null) {
            return new Target(online.getUniqueId(), online.getName(), true);
        }
        PlayerNames.Known known = names.find(typed);
        if (known != null) {
            return new Target(known.uuid(), known.name(), false);
        }
        // Linear scan of the board as a last resort; the first case-insensitive match wins, and
        // null means no source knew the name.
        for (Bounty bounty : store.all()) {
            if (bounty.targetName().equalsIgnoreCase(typed)) {
                return new Target(bounty.target(), bounty.targetName(), false);
            }
        }
        return null;
    }

    /**
     * Checks whether {@code setter} may bounty {@code target} for {@code amount}, sending the
     * reason if not. Returns the amount to charge, or {@code -1} when it should be refused.
     */
    public double validate(Player setter, Target target, double amount) {
        // Target rules are checked first, then amount rules, then money. Each refusal sends its
        // message and the error sound and returns -1, so callers only test for a negative result.
        if (!allowSelf && target.uuid().equals(setter.getUniqueId())) {
            refuse(setter, "target-self", Map.of());
            return -1;
        }
        if (!allowOfflineTargets && !target.online()) {
            refuse(setter, "target-offline", Map.of("player", target.name()));
            return -1;
        }
        // Exemption is only checked for online targets, because the permission check needs a live
        // Player.
        Player onlineTarget = Bukkit.getPlayer(target.uuid());
        if (onlineTarget != null && !exemptPermission.isEmpty()
                && onlineTarget.hasPermission(exemptPermission)) {
            refuse(setter, "target-exempt", Map.of("player", target.name()));
            return -1;
        }

        double charged = amount;
        // With whole amounts, the floored amount is held to the minimum, so 0.5 is refused.
        if ((wholeAmounts ? Math.floor(charged) : charged) < minimumAmount) {
            refuse(setter, "amount-too-low", Map.of("minimum", EconomyHook.format(minimumAmount)));
            return -1;
        }
        // For example, with a maximum of 1,000,000, a typed 1,500,000 is clamped to 1,000,000
        // under CLAMP. The setter is told, and the remaining checks run on the clamped amount.
        if (charged > maximumAmount) {
            if (overMaximum == OverMaximum.REJECT) {
                refuse(setter, "amount-too-high", Map.of("maximum", EconomyHook.format(maximumAmount)));
                return -1;
            }
            charged = maximumAmount;
            tell(setter, "amount-clamped", Map.of("maximum", EconomyHook.format(maximumAmount)));
        }
        if (wholeAmounts) {
            // Flooring happens after the minimum check; for example, 12.9 is charged as 12.
            charged = Math.floor(charged);
        }
        // The cap counts what is already on the target. For example, a cap of 5000 with 4500 on
        // the board refuses a new 600, since 4500 + 600 = 5100.
        if (maximumTotal > 0 && store.amountOn(target.uuid()) + charged > maximumTotal) {
            refuse(setter, "total-cap-reached", Map.of(
                    "player", target.name(),
                    "maximum", EconomyHook.format(maximumTotal)));
            return -1;
        }
        long remaining = cooldownLeft(setter.getUniqueId());
        if (remaining > 0) {
            refuse(setter, "set-cooldown", Map.of(
                    "seconds", String.valueOf((remaining + 999) / 1000)));
            return -1;
        }
        if (!economy().available()) {
            refuse(setter, "no-economy", Map.of());
            return -1;
        }
        // The balance is only pre-checked here; place still handles a failed withdrawal on its
        // own.
        if (economy().balance(setter) < charged) {
            refuse(setter, "not-enough-money", Map.of(
                    "amount", EconomyHook.format(charged),
                    "balance", EconomyHook.format(economy().balance(setter))));
            return -1;
        }
        return charged;
    }

    private void refuse(Player setter, String key, Map<String, String> tokens) {
        tell(setter, key, tokens);
        sounds.play(setter, "error");
    }

    /**
     * Returns the milliseconds left, or 0 when the cooldown is off or the player never placed a
     * bounty. For example, a 10000 ms cooldown with the last bounty placed 3000 ms ago returns
     * 7000.
     */
    private long cooldownLeft(UUID setter) {
        if (setCooldownMillis <= 0) {
            return 0L;
        }
        Long last = lastSetAt.get(setter);
        if (last == null) {
            return 0L;
        }
        long elapsed = System.currentTimeMillis() - last;
        return elapsed >= setCooldownMillis ? 0L : setCooldownMillis - elapsed;
    }

    /** Charges the setter and puts the bounty on the board. Returns whether it was placed. */
    public boolean place(Player setter, Target target, double amount) {
        double charged = validate(setter, target, amount);
        if (charged < 0) {
            return false;
        }
        // Take the money first; the board never changes before it is safely paid.
        if (!economy().withdraw(setter, charged)) {
            refuse(setter, "not-enough-money", Map.of(
                    "amount", EconomyHook.format(charged),
                    "balance", EconomyHook.format(economy().balance(setter))));
            return false;
        }
        Bounty bounty;
        try {
            // The reply uses both the charged amount and the amount on the returned entry, shown
            // as "amount" and "total". Saving inside the try means a failed save also triggers the
            // refund.
            bounty = store.raise(target.uuid(), target.name(), charged,
                    setter.getUniqueId(), setter.getName());
            store.save(false, false);
        } catch (RuntimeException failure) {
            // The board did not take the bounty - give the money back rather than keep it
            // for nothing.
            economy().deposit(setter, charged);
            getLogger().severe("Could not record the bounty - the money was refunded: " + failure);
            refuse(setter, "bounty-failed", Map.of("amount", EconomyHook.format(charged)));
            return false;
        }
        // Stamped only after a successful placement, so refused or failed attempts never start the
        // set cooldown.
        lastSetAt.put(setter.getUniqueId(), System.currentTimeMillis());
        names.remember(target.uuid(), target.name());

        Map<String, String> tokens = Map.of(
                "player", bounty.targetName(),
                "setter", setter.getName(),
                "amount", EconomyHook.format(charged),
                "total", EconomyHook.format(bounty.amount()));
        tell(setter, "bounty-placed", tokens);
        sounds.play(setter, "bounty-placed");

        // The target is told through Scheduler.atEntity for that player, and is skipped when the
        // setter bountied themselves.
        Player live = Bukkit.getPlayer(target.uuid());
        if (live != null && !live.equals(setter)) {
            Scheduler.atEntity(this, live, () -> {
                tell(live, "bounty-added-on-you", tokens);
                sounds.play(live, "bounty-on-you");
            });
        }
        if (announceNew) {
            broadcast("bounty-announce", tokens, setter);
        }
        return true;
    }

    /** Removes a bounty outright. Returns it, or {@code null}. */
    public Bounty remove(UUID target) {
        Bounty removed = store.remove(target);
        // Saves only when something was actually removed.
        if (removed != null) {
            store.save(false, false);
        }
        return removed;
    }

    // ── Claiming ─────────────────────────────────────────────────────────────

    /**
     * A player died. Pays the killer the bounty minus tax, or, when there is no paying killer,
     * optionally clears the bounty.
     */
    public void claim(Player victim, Player killer) {
        // Nothing to do for a player without a bounty.
        if (store.get(victim.getUniqueId()) == null) {
            return;
        }

        boolean selfKill = killer != null && killer.getUniqueId().equals(victim.getUniqueId());
        // Reads as: no killer, or (a self-kill while self-kills don't pay). A self-kill with
        // selfKillPays on falls through and pays the victim as their own killer.
        if (killer == null || selfKill && !selfKillPays) {
            if (clearWhenNoKiller) {
                Bounty cleared = store.claim(victim.getUniqueId());
                // Null means the board no longer held the bounty, so nothing is saved or
                // announced.
                if (cleared == null) {
                    return;
                }
                store.save(false, false);
                tell(victim, "claim-lost", Map.of("amount", EconomyHook.format(cleared.amount())));
            }
            return;
        }

        // One cooldown per killer and victim pair, so a killer can still claim other victims.
        String cooldownKey = killer.getUniqueId() + ":" + victim.getUniqueId();
        if (claimCooldownMillis > 0) {
            long now = System.currentTimeMillis();
            Long last = lastClaimAt.get(cooldownKey);
            // For example, with a 60000 ms cooldown and the last claim 45000 ms ago, 15000 ms
            // remain and the killer is told "15" seconds.
            if (last != null && now - last < claimCooldownMillis) {
                long remaining = claimCooldownMillis - (now - last);
                Scheduler.atEntity(this, killer, () -> tell(killer, "claim-cooldown", Map.of(
                        "victim", victim.getName(),
                        "seconds", String.valueOf((remaining + 999) / 1000))));
                return;
            }
            // Pruning only runs on claims that pass the check, and drops pairs whose cooldown has
            // fully run out.
            lastClaimAt.entrySet().removeIf(entry -> now - entry.getValue() >= claimCooldownMillis);
        }

        // The bounty leaves the board here, before any money moves; payOut puts it back if the
        // payout fails.
        Bounty bounty = store.claim(victim.getUniqueId());
        if (bounty == null) {
            return;
        }
        if (claimCooldownMillis > 0) {
            lastClaimAt.put(cooldownKey, System.currentTimeMillis());
        }

        double gross = bounty.amount();
        // For example, a 1000 bounty at 10% tax gives 100 tax and 900 paid out; the tokens report
        // all three figures.
        double tax = gross * (taxPercent / 100.0);
        double net = gross - tax;

        Map<String, String> tokens = Map.of(
                "killer", killer.getName(),
                "victim", victim.getName(),
                "amount", EconomyHook.format(net),
                "gross", EconomyHook.format(gross),
                "tax", EconomyHook.format(tax));

        // The payout runs later through the killer's scheduler. Until it runs, the bounty is off
        // the board and held only in this task.
        Scheduler.atEntity(this, killer, () -> payOut(killer, victim, bounty, net, tokens));
    }

    private void payOut(Player killer, Player victim, Bounty bounty, double net, Map<String, String> tokens) {
        EconomyHook.Booking booking = economy().credit(killer, net);
        // A booking that is not done either was refused, with a reason passed to the killer, or
        // had no economy to book with. Both paths restore and save the bounty.
        if (!booking.done()) {
            // The bounty was already taken off the board - put it back rather than lose it.
            store.restore(bounty);
            store.save(false, false);
            if (booking.refused()) {
                tell(killer, "economy-refused", Map.of("reason", booking.reason()));
            } else {
                tell(killer, "no-economy");
            }
            getLogger().severe("The economy refused the bounty payout for " + bounty.targetName()
                    + " - the bounty was put back on the board.");
            return;
        }
        // The removal is saved only after the money is credited.
        store.save(false, false);

        tell(killer, "claim-reward", tokens);
        sounds.play(killer, "claim");
        // A paid self-kill sends only the reward message, not the "claim-taken" one.
        if (!killer.getUniqueId().equals(victim.getUniqueId())) {
            Scheduler.atEntity(this, victim, () -> tell(victim, "claim-taken", tokens));
        }
        if (announceClaims) {
            broadcast("claim-announce", tokens, killer);
        }
    }
}
