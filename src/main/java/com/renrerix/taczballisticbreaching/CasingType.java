/*
 * Three casing kinds, each with a numeric id, a fallback item, and gravity and bounce values; byId
 * turns an id back into a kind.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

enum CasingType {
    RIFLE(0, Items.GOLD_NUGGET, 0.034, 0.34),
    PISTOL(1, Items.GOLD_NUGGET, 0.031, 0.38),
    SHOTGUN(2, Items.RED_DYE, 0.038, 0.28);

    private final int id;
    private final Item fallbackItem;
    private final double gravity;
    private final double bounce;

    CasingType(int id, Item fallbackItem, double gravity, double bounce) {
        this.id = id;
        this.fallbackItem = fallbackItem;
        this.gravity = gravity;
        this.bounce = bounce;
    }

    int id() {
        return id;
    }

    Item fallbackItem() {
        return fallbackItem;
    }

    double gravity() {
        return gravity;
    }

    double bounce() {
        return bounce;
    }

    /**
     * Scans every kind for the id; unknown ids fall back to RIFLE instead of failing.
     */
    static CasingType byId(int id) {
        for (CasingType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return RIFLE;
    }
}
