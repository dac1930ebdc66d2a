// Stand-in for the command library: collects the nodes and arguments of a command line while it is parsed.
package com.mojang.brigadier.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public class CommandContextBuilder<S> {
    private final S source;
    private final CommandNode<S> rootNode;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;
    private StringRange range;

    public CommandContextBuilder(S source, CommandNode<S> rootNode, int start) {
        this.source = source;
        this.rootNode = rootNode;
        this.range = StringRange.at(start);
    }

    public S getSource() {
        return source;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange nodeRange) {
        nodes.add(new ParsedCommandNode<>(node, nodeRange));
        range = StringRange.encompassing(range, nodeRange);
        return this;
    }

    public StringRange getRange() {
        return range;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode, range.getStart());
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        copy.range = range;
        return copy;
    }

    public CommandContext<S> build() {
        return new CommandContext<>(source, arguments, command);
    }

    /**
     * The node whose children may continue the text at the cursor: the node before the one the
     * cursor stands in, or the last node when the cursor is past all of them.
     */
    public SuggestionContext<S> findSuggestionContext(int cursor) {
        CommandNode<S> parent = rootNode;
        for (ParsedCommandNode<S> parsed : nodes) {
            if (cursor <= parsed.getRange().getEnd()) {
                return new SuggestionContext<>(parent, parsed.getRange().getStart());
            }
            parent = parsed.getNode();
        }
        int start = nodes.isEmpty() ? range.getStart() : nodes.get(nodes.size() - 1).getRange().getEnd() + 1;
        return new SuggestionContext<>(parent, Math.min(start, cursor));
    }
}
