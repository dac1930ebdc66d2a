// Stand-in for the loader: something a mod hands its container for the loader to use.
package net.neoforged.fml;

public interface IExtensionPoint {
}
