// Stand-in for the game: a set of feature flags content can require.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    private final Set<String> flags;

    FeatureFlagSet(Set<String> flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        return flags.toString();
    }
}
