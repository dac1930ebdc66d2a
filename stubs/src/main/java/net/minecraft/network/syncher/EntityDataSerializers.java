// Stand-in for the game: the serializers of synced entity values.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = value -> value;
    public static final EntityDataSerializer<String> STRING = value -> value;
}
