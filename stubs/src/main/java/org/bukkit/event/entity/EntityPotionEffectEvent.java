/* Stand-in for Bukkit's EntityPotionEffectEvent: a potion effect is added, changed, cleared or removed. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.*;
import org.bukkit.potion.*;

public class EntityPotionEffectEvent extends Event implements Cancellable {
    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }
    public enum Cause { PLUGIN, EXPIRATION, DEATH }

    private final Entity entity;
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private final Action action;
    private final boolean override;
    private boolean cancelled;

    /**
     * Unlike Bukkit's event, this constructor takes no cause, and there is no getCause, so the
     * Cause enum is never given a value.
     */
    public EntityPotionEffectEvent(Entity entity, PotionEffect oldEffect, PotionEffect newEffect, Action action,
            boolean override) {
        this.entity = entity;
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
        this.action = action;
        this.override = override;
    }

    public Entity getEntity() { return entity; }
    public PotionEffectType getModifiedType() { return (newEffect != null ? newEffect : oldEffect).getType(); }
    public Action getAction() { return action; }
    public boolean isOverride() { return override; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
