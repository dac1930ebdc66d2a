// Stand-in for the gun mod.
package com.tacz.guns.api.event.common;

public class EntityHurtByGunEvent extends net.neoforged.bus.api.Event {
}
