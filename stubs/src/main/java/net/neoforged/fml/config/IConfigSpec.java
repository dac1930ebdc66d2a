// Stand-in for the loader: a config spec that can be registered, read from its file and saved to it.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    void load(Path file);
}
