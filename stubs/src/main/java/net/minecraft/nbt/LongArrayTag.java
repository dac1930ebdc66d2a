// Stand-in for the game: a long array tag.
package net.minecraft.nbt;

/**
 * Equal only to itself here; the game compares array contents.
 */
public final class LongArrayTag implements Tag {
    private final long[] values;

    public LongArrayTag(long[] values) {
        this.values = values;
    }

    public long[] getAsLongArray() {
        return values;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public Tag copy() {
        return new LongArrayTag(values.clone());
    }

    @Override
    public String getAsString() {
        StringBuilder text = new StringBuilder("[L;");
        for (int i = 0; i < values.length; i++) {
            text.append(i == 0 ? "" : ",").append(values[i]).append('L');
        }
        return text.append(']').toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
