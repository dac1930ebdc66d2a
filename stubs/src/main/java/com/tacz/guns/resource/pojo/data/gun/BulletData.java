// Stand-in for the gun mod: the bullet part of a gun's data.
package com.tacz.guns.resource.pojo.data.gun;

public class BulletData {
    private final int bulletAmount;

    /** bulletAmount: projectiles per shot (more than one for a shotgun). */
    public BulletData(int bulletAmount) {
        this.bulletAmount = bulletAmount;
    }

    public int getBulletAmount() {
        return bulletAmount;
    }
}
