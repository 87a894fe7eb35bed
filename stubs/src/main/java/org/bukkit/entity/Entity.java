/* Stand-in for Bukkit's Entity: the members the plugin uses on a player as an entity. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;

public interface Entity {
    UUID getUniqueId();
    boolean isDead();

    // Folia's per-entity scheduler.
    EntityScheduler getScheduler();
}
