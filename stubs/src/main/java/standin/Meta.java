/* Stand-in for CraftBukkit's item metas: ItemMeta, and SkullMeta for player heads. */
package standin;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.meta.*;
import org.bukkit.profile.PlayerProfile;

public class Meta implements ItemMeta {
    private String name;
    private List<String> lore;

    // Metas are values: ItemStack copies them in and out, as Bukkit does.
    public static ItemMeta copy(ItemMeta from, Material type) {
        // Only the display name, lore and skull owner carry over in this stub, whereas Bukkit's
        // meta copy keeps every field, enchantments included.
        Meta meta = type == Material.PLAYER_HEAD ? new Skull() : new Meta();
        if (from != null) {
            meta.setDisplayName(from.getDisplayName());
            meta.setLore(from.getLore());
            if (from instanceof SkullMeta skull && meta instanceof Skull target) {
                target.setOwnerProfile(skull.getOwnerProfile());
            }
        }
        return meta;
    }

    @Override public String getDisplayName() { return name; }
    @Override public void setDisplayName(String name) { this.name = name; }
    @Override public List<String> getLore() { return lore == null ? null : List.copyOf(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    static final class Skull extends Meta implements SkullMeta {
        private PlayerProfile owner;

        @Override public PlayerProfile getOwnerProfile() { return owner == null ? null : Profile.copy(owner); }

        @Override
        public void setOwnerProfile(PlayerProfile profile) {
            owner = profile == null ? null : Profile.copy(profile);
        }
    }
}
