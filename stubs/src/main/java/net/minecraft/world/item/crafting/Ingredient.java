// Stand-in for the game: a recipe input; only the empty one is named.
package net.minecraft.world.item.crafting;

public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient();

    private Ingredient() {
    }
}
