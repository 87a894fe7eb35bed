/* Stand-in for Bukkit's PlayerTextures: the skin url of a profile. */
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();
    void setSkin(URL skinUrl);
}
