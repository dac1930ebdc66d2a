// Stand-in for the game: what moves an entity.
package net.minecraft.world.entity;

public enum MoverType {
    /**
     * There are only SELF and PLAYER here, while the game has more.
     */
    SELF,
    PLAYER
}
