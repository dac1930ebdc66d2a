// Stand-in for the gun mod: the reload part of a gun's data.
package com.tacz.guns.resource.pojo.data.gun;

public class GunReloadData {
    private final FeedType type;

    public GunReloadData(FeedType type) {
        this.type = type;
    }

    public FeedType getType() {
        return type;
    }
}
