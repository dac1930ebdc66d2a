// Stand-in for the game: the outcome of using an item or interacting with something.
package net.minecraft.world;

public enum InteractionResult {
    /**
     * The game's enum also has SUCCESS_NO_ITEM_USED and CONSUME_PARTIAL.
     */
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /** SUCCESS on the client (the hand swings), CONSUME on the server. */
    public static InteractionResult sidedSuccess(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
