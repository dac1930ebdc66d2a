// Stand-in for the command library: the value an argument node read, and where it stood.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange range, T result) {
    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
