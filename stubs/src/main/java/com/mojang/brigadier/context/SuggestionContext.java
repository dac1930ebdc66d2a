// Stand-in for the command library: the node whose children are asked for suggestions, and where the typed word starts.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record SuggestionContext<S>(CommandNode<S> parent, int startPos) {
}
