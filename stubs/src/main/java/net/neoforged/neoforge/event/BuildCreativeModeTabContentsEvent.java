// Stand-in for the loader: posted on the mod bus for each creative tab so mods can list items in it.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final CreativeModeTab tab;
    /** The items listed in the tab through this event, in order; stand-in only, for runs to read. */
    public final List<Item> accepted = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab) {
        this.tab = tab;
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public void accept(Item item) {
        // Only recorded in the list; the tab itself gets no entry here, unlike NeoForge.
        accepted.add(item);
    }
}
