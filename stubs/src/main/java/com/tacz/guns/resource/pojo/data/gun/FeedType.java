// Stand-in for the gun mod: how a gun is reloaded.
package com.tacz.guns.resource.pojo.data.gun;

public enum FeedType {
    /** A whole magazine is swapped. */
    MAGAZINE,
    /** Rounds are loaded one at a time. */
    MANUAL,
    /** The gun fires straight from ammo in the shooter's inventory. */
    INVENTORY
}
