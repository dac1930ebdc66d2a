// Stand-in for the loader: a registered config and its kind.
package net.neoforged.fml.config;

public record ModConfig(Type type, IConfigSpec spec, String fileName) {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
