// Stand-in for the game: the baked entity model layers (none are baked in the stand-in).
package net.minecraft.client.model.geom;

/**
 * Has no bakeLayer, unlike the game's.
 */
public class EntityModelSet {
}
