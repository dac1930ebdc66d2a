// Stand-in for the command library: its own parse and dispatch errors, with their messages.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public final class BuiltInExceptions {
    private BuiltInExceptions() {
    }

    /**
     * These are static methods that build the exception at once in this stub, unlike the library,
     * which gives exception types through an instance of its built-in exceptions.
     */
    public static CommandSyntaxException at(StringReader reader, String message) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }

    public static CommandSyntaxException integerTooLow(StringReader reader, int found, int min) {
        return at(reader, "Integer must not be less than " + min + ", found " + found);
    }

    public static CommandSyntaxException integerTooHigh(StringReader reader, int found, int max) {
        return at(reader, "Integer must not be more than " + max + ", found " + found);
    }

    public static CommandSyntaxException literalIncorrect(StringReader reader, String expected) {
        return at(reader, "Expected literal " + expected);
    }

    public static CommandSyntaxException readerExpectedInt(StringReader reader) {
        return at(reader, "Expected integer");
    }

    public static CommandSyntaxException readerInvalidInt(StringReader reader, String value) {
        return at(reader, "Invalid integer '" + value + "'");
    }

    public static CommandSyntaxException dispatcherUnknownCommand(StringReader reader) {
        return at(reader, "Unknown command");
    }

    public static CommandSyntaxException dispatcherUnknownArgument(StringReader reader) {
        return at(reader, "Incorrect argument for command");
    }

    public static CommandSyntaxException dispatcherExpectedArgumentSeparator(StringReader reader) {
        return at(reader, "Expected whitespace to end one argument, but found trailing data");
    }
}
