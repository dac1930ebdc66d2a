// Stand-in for the game: the particles video setting.
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
