// Stand-in for the gun mod: the client display data of one ammo kind (its shell model and texture, either may be null).
package com.tacz.guns.client.resource.index;

import com.tacz.guns.client.model.BedrockAmmoModel;

import net.minecraft.resources.ResourceLocation;

public class ClientAmmoIndex {
    private final BedrockAmmoModel shellModel;
    private final ResourceLocation shellTextureLocation;

    public ClientAmmoIndex(BedrockAmmoModel shellModel, ResourceLocation shellTextureLocation) {
        this.shellModel = shellModel;
        this.shellTextureLocation = shellTextureLocation;
    }

    public BedrockAmmoModel getShellModel() {
        return shellModel;
    }

    public ResourceLocation getShellTextureLocation() {
        return shellTextureLocation;
    }
}
