// Stand-in for the command library: one text offered to replace a span of the command line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }
}
