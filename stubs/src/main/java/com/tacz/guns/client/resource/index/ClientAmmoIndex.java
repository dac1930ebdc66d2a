// Stand-in for the gun mod: the client display data of one ammo kind (its shell model and texture, either may be null); the stand-in host loads none.
package com.tacz.guns.client.resource.index;

import com.tacz.guns.client.model.BedrockAmmoModel;

import net.minecraft.resources.ResourceLocation;

public abstract class ClientAmmoIndex {
    public abstract BedrockAmmoModel getShellModel();

    public abstract ResourceLocation getShellTextureLocation();
}
