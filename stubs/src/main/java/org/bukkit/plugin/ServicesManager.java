/* Stand-in for Bukkit's ServicesManager: services (such as Vault's Economy) that plugins provide. */
package org.bukkit.plugin;

public interface ServicesManager {
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    // Bukkit's also takes a ServicePriority; the stand-in keeps one provider per service.
    <T> void register(Class<T> service, T provider, Plugin plugin);
}
