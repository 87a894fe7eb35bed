/* Stand-in for Bukkit's IllegalPluginAccessException: a disabled plugin asked for server services. */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
