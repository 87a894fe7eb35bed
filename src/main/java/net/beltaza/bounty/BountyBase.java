/*
 * Fixes the plugin lifecycle. onEnable loads settings.yml and hooks the economy before running the
 * subclass start(), so config() and economy() are ready inside it. onDisable delegates to stop().
 * message() looks up templates under "messages.", prepends the configured prefix, fills
 * placeholders and colours the result.
 */
package net.beltaza.bounty;

import java.util.Map;

import net.beltaza.bounty.lib.SKModule;
import net.beltaza.bounty.lib.config.ConfigFile;
import net.beltaza.bounty.lib.economy.EconomyHook;
import net.beltaza.bounty.lib.platform.Startup;
import net.beltaza.bounty.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Shared plugin shell: own settings.yml, a hooked economy, the chat prefix and a safe command tell.
 * Subclasses boot through start(); any failure is logged and disables this plugin.
 */
public abstract class BountyBase extends SKModule {
    private ConfigFile config;
    private EconomyHook economy;

    /** Boot body. Anything the config needs comes from config() by now; throw on fatal problems. */
    protected abstract void start() throws Exception;

    protected void stop() {
    }

    @Override
    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml").load(true, "amount-suffixes");
        economy = new EconomyHook(this);
        economy.hook();
        try {
            start();
            // Reached only when start() returned without throwing.
            Startup.announce(this);
        } catch (Exception fatal) {
            // The log points the owner at the settings file, since bad configuration is the
            // expected cause of a start() exception.
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            fatal.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected EconomyHook economy() {
        return economy;
    }

    protected String prefix() {
        String value = config.yaml().getString("prefix", "");
        // Guards against a null value so that concatenation in message() never produces the text
        // "null".
        return value == null ? "" : value;
    }

    protected void message(CommandSender to, String key, Map<String, String> values) {
        String text = config.yaml().getString("messages." + key, "");
        // A missing or blank template suppresses the message entirely, prefix included, so any
        // single message can be switched off in the config.
        if (text == null || text.isEmpty()) {
            return;
        }
        to.sendMessage(Text.chat(Text.apply(prefix() + text, values)));
    }

    protected void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }
}
