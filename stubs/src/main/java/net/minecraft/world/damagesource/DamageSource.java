// Stand-in for the game: the cause of some damage, by message id, with the entity that dealt it and the one behind it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    /** Stand-in constructor: the game builds sources from damage types; here the message id is the type. */
    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String getMsgId() {
        return msgId;
    }

    /** The entity that dealt the damage (the projectile, or the attacker itself). */
    public Entity getDirectEntity() {
        return directEntity;
    }

    /** The entity responsible (the shooter, thrower or attacker), or null. */
    public Entity getEntity() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
