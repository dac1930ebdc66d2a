// Stand-in for the game: the volume category a sound plays in.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS,
    PLAYERS
}
