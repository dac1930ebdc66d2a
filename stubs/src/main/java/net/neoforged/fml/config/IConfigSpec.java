// Stand-in for the loader: a config spec that can be registered and saved to a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    void setFile(Path file);
}
