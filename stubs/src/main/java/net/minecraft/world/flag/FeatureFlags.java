// Stand-in for the game: the feature flag sets content names.
package net.minecraft.world.flag;

import java.util.Set;

public class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet(Set.of("vanilla"));
}
