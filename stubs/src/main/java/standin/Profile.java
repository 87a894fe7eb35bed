/* Stand-in for CraftBukkit's player profile: PlayerProfile and its PlayerTextures in one object. */
package standin;

import java.net.URL;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Bukkit;
import org.bukkit.profile.*;

final class Profile implements PlayerProfile, PlayerTextures {
    private final UUID id;
    private final String name;
    private volatile URL skin;

    Profile(UUID id, String name, URL skin) {
        this.id = id;
        this.name = name;
        this.skin = skin;
    }

    static Profile copy(PlayerProfile from) {
        return new Profile(from.getUniqueId(), from.getName(), from.getTextures().getSkin());
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public PlayerTextures getTextures() { return this; }
    @Override public URL getSkin() { return skin; }
    @Override public void setSkin(URL skinUrl) { skin = skinUrl; }

    // Like a lookup at Mojang, but it only knows the players who joined this server run.
    @Override
    public CompletableFuture<PlayerProfile> update() {
        StandInServer server = (StandInServer) Bukkit.getServer();
        return CompletableFuture.supplyAsync(() -> {
            StandInPlayer seen = name == null ? null : server.seen(name);
            return seen == null ? new Profile(id, name, null)
                    : new Profile(seen.getUniqueId(), seen.getName(), seen.skin);
        });
    }
}
