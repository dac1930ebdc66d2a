// Stand-in for the game: which screen opens for which menu type.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
                                                                                   ScreenConstructor<M, U> constructor) {
        if (SCREENS.putIfAbsent(type, constructor) != null) {
            throw new IllegalStateException("Duplicate screen registration for " + type);
        }
    }

    /** Stand-in: the menu types that have a screen, for the launcher's listing. */
    public static Set<MenuType<?>> registeredTypes() {
        return SCREENS.keySet();
    }

    /**
     * Opens the registered screen for a menu the local player now has open (the game does this when the server says
     * a menu opened); null, and nothing opens, when no screen is registered for the type.
     */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> Screen open(MenuType<M> type, M menu, Component title) {
        ScreenConstructor<M, ?> constructor = (ScreenConstructor<M, ?>) SCREENS.get(type);
        if (constructor == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = constructor.create(menu, minecraft.player.getInventory(), title);
        // Leaves the player's containerMenu unset, unlike the game, which sets it to the menu
        // before opening the screen.
        minecraft.setScreen(screen);
        return screen;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
