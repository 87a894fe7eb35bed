/* Stand-in for Bukkit's Event: the base of all events (one registry in the server, no HandlerList per event). */
package org.bukkit.event;

public abstract class Event {
}
