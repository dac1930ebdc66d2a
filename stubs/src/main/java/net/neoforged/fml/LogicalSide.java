// Stand-in for the loader: the logical side.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT, SERVER
}
