// Stand-in for the game: the dispatcher of block entity renderers (none are drawn in the stand-in).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
