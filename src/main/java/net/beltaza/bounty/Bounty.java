/*
 * Holds the mutable state of one bounty, keyed by target UUID. Name accessors substitute "?" for
 * null or empty names. raise() is the only mutator and is package-private; it grows the pot and
 * records the latest setter and time.
 */
package net.beltaza.bounty;

import java.util.UUID;

/** A single live bounty: who the target is, the pot on their head, and who raised it last. */
public final class Bounty {
    private final UUID target;
    private String targetName;
    private double amount;
    private final long createdAt;
    private long updatedAt;
    private UUID lastSetter;
    private String lastSetterName;

    /**
     * Both timestamps come from the caller. createdAt is final, while raise() later overwrites
     * updatedAt with the current clock in milliseconds.
     */
    public Bounty(UUID target, String targetName, double amount, long createdAt, long updatedAt,
           UUID lastSetter, String lastSetterName) {
        this.target = target;
        this.targetName = targetName;
        this.amount = amount;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.lastSetter = lastSetter;
        this.lastSetterName = lastSetterName;
    }

    public UUID target() {
        return target;
    }

    public String targetName() {
        return targetName != null && !targetName.isEmpty() ? targetName : "?";
    }

    public double amount() {
        return amount;
    }

    public long createdAt() {
        return createdAt;
    }

    public long updatedAt() {
        return updatedAt;
    }

    public UUID lastSetter() {
        return lastSetter;
    }

    public String lastSetterName() {
        return lastSetterName != null && !lastSetterName.isEmpty() ? lastSetterName : "?";
    }

    /** Adds to the pot; the stored target name is only replaced by a non-empty one. */
    void raise(double amount, String targetName, UUID setterUuid, String setterName) {
        // The pot accumulates: a bounty of 100 raised by 50 holds 150.
        this.amount += amount;
        if (targetName != null && !targetName.isEmpty()) {
            this.targetName = targetName;
        }
        // The setter fields are replaced unconditionally, so a null or empty setterName makes
        // lastSetterName() report "?".
        this.lastSetter = setterUuid;
        this.lastSetterName = setterName;
        this.updatedAt = System.currentTimeMillis();
    }
}
