/* Stand-in for Bukkit's PlayerProfile: a player's name, uuid and skin textures. */
package org.bukkit.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PlayerProfile {
    String getName();
    UUID getUniqueId();
    PlayerTextures getTextures();

    // Completes, off the calling thread, with a copy filled in from what the server knows.
    CompletableFuture<PlayerProfile> update();
}
