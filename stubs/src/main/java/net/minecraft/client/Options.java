// Stand-in for the game: the client's settings (the ones read here) and its registered key mappings.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    /**
     * Empty here, unlike the game, which lists every registered key mapping.
     */
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }
}
