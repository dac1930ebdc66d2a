/*
 * Lists three filter grades, each with a stored id, a display name and a maximum durability. byId
 * maps a stored id back to its grade.
 */
package com.renrerix.taczballisticbreaching;

enum GasMaskFilterType {
    BASIC("basic", "Basic Filter", 6000),
    MILITARY("military", "Military Filter", 12000),
    ADVANCED_NBC("advanced_nbc", "Advanced NBC Filter", 18000);

    private final String id;
    private final String displayName;
    private final int maxDurability;

    GasMaskFilterType(String id, String displayName, int maxDurability) {
        this.id = id;
        this.displayName = displayName;
        this.maxDurability = maxDurability;
    }

    String id() {
        return this.id;
    }

    String displayName() {
        return this.displayName;
    }

    int maxDurability() {
        return this.maxDurability;
    }

    /**
     * Linear search by id. An unknown or null id falls back to BASIC, because equals on a null
     * argument is false.
     */
    static GasMaskFilterType byId(String id) {
        for (GasMaskFilterType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return BASIC;
    }
}
