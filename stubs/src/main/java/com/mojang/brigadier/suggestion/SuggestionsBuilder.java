// Stand-in for the command library: gathers suggestions for the word being typed; the stand-in host asks for none, so builds none.
package com.mojang.brigadier.suggestion;

import java.util.concurrent.CompletableFuture;

public abstract class SuggestionsBuilder {
    public abstract String getRemainingLowerCase();

    public abstract SuggestionsBuilder suggest(String text);

    public abstract CompletableFuture<Suggestions> buildFuture();
}
