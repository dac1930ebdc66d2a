// Stand-in for the game: a player on the server, joined to a server and one of its levels.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final ContainerSynchronizer synchronizer = new ClientCopySynchronizer();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        inventoryMenu.setSynchronizer(synchronizer);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position(), getPermissionLevel(), this);
    }

    /**
     * Opens the provider's menu. If this player is the local client's, the client copy is built from
     * the menu type with the extra data written here, and its screen opens; the server menu's changes
     * reach that copy when broadcast.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        LocalPlayer client = clientCopy();
        if (client != null) {
            RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(Unpooled.buffer());
            extraDataWriter.accept(extraData);
            openClientCopy(client, menu.getType(), menu.containerId, extraData, provider);
        }
        menu.setSynchronizer(synchronizer);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this));
        return OptionalInt.of(containerCounter);
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, buffer -> {
        });
    }

    private static <M extends AbstractContainerMenu> void openClientCopy(LocalPlayer client, MenuType<M> type, int containerId,
                                                                         RegistryFriendlyByteBuf extraData, MenuProvider provider) {
        M copy = type.create(containerId, client.getInventory(), extraData);
        client.containerMenu = copy;
        MenuScreens.open(type, copy, provider.getDisplayName());
    }

    /** Closes the menu here and, if the local client has its copy open, there too. */
    @Override
    public void closeContainer() {
        int containerId = containerMenu.containerId;
        doCloseContainer();
        LocalPlayer client = clientCopy();
        if (client != null && containerId != inventoryMenu.containerId && client.containerMenu.containerId == containerId) {
            client.clientSideCloseContainer();
        }
    }

    /** Sends the open menus' changes to the client copy, as the game does each tick. */
    @Override
    public void tick() {
        super.tick();
        inventoryMenu.broadcastChanges();
        // Unlike the game's tick, an open menu that is no longer valid is not closed here.
        if (containerMenu != inventoryMenu) {
            containerMenu.broadcastChanges();
        }
    }

    /** The local client's player when it is this player (same UUID), else null. */
    private LocalPlayer clientCopy() {
        LocalPlayer client = Minecraft.getInstance().player;
        return client != null && client.getUUID().equals(getUUID()) ? client : null;
    }

    /** Puts the server menu's changes into the client player's menu with the same container id. */
    private class ClientCopySynchronizer implements ContainerSynchronizer {
        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slotIndex, ItemStack stack) {
            AbstractContainerMenu copy = copyOf(menu);
            if (copy != null && slotIndex < copy.slots.size()) {
                copy.setItem(slotIndex, stack.copy());
            }
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int dataIndex, int value) {
            AbstractContainerMenu copy = copyOf(menu);
            if (copy != null) {
                copy.setData(dataIndex, value);
            }
        }

        private AbstractContainerMenu copyOf(AbstractContainerMenu menu) {
            LocalPlayer client = clientCopy();
            if (client == null) {
                return null;
            }
            if (menu == inventoryMenu) {
                return client.inventoryMenu;
            }
            return client.containerMenu.containerId == menu.containerId && client.containerMenu != client.inventoryMenu ? client.containerMenu : null;
        }
    }
}
