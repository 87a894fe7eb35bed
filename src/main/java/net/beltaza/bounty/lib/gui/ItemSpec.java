/*
 * One configured menu item: material, name and lore, with %tokens% filled and colours applied on
 * every build. A player head also gets the skin texture it is handed.
 */
package net.beltaza.bounty.lib.gui;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.bounty.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/** A configured menu item, built anew with its tokens filled on each draw. */
public final class ItemSpec {
    private final Material material;
    private final String name;
    private final List<String> lore;

    ItemSpec(Material material, String name, List<String> lore) {
        this.material = material;
        this.name = name;
        this.lore = List.copyOf(lore);
    }

    /** Builds the item; {@code texture} is a skin texture url, or null for a head without a skin. */
    public ItemStack build(Map<String, String> tokens, String texture) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        if (name != null) {
            meta.setDisplayName(Text.chat(Text.apply(name, tokens)));
        }
        if (!lore.isEmpty()) {
            meta.setLore(lore.stream().map(line -> Text.chat(Text.apply(line, tokens))).toList());
        }
        if (texture != null && meta instanceof SkullMeta skull) {
            try {
                // The id is derived from the texture, so the same skin always comes with the same
                // profile id and the client can cache it.
                PlayerProfile profile = Bukkit.createPlayerProfile(
                        UUID.nameUUIDFromBytes(texture.getBytes(StandardCharsets.UTF_8)), null);
                profile.getTextures().setSkin(URI.create(texture).toURL());
                skull.setOwnerProfile(profile);
            } catch (MalformedURLException | IllegalArgumentException bad) {
                // A texture that is no url leaves the head plain, as if it had not resolved yet.
            }
        }
        item.setItemMeta(meta);
        return item;
    }
}
