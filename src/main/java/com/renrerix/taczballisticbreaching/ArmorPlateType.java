/*
 * Fixed table of plate tiers: each one holds its display text, maximum durability, a speed penalty
 * fraction and one damage-reduction fraction per threat class. reductionFor picks the fraction for
 * a Threat and lowers it for armor-piercing rounds; the handler and item read the rest through
 * plain accessors.
 */
package com.renrerix.taczballisticbreaching;

enum ArmorPlateType {
    /**
     * Columns after the labels are movement penalty, then pistol, rifle, high-power and shotgun
     * reductions, each a fraction of base damage removed.
     */
    SOFT("soft", "Soft Armor", 500, "Pistol", "Light", 0.0, 0.55, 0.05, 0.0, 0.15),
    CERAMIC("ceramic", "Ceramic Plate", 1500, "Pistol/Rifle", "Medium", 0.0, 0.70, 0.50, 0.25, 0.35),
    HEAVY("heavy", "Heavy Plate", 2500, "Rifle", "Heavy", 0.10, 0.80, 0.68, 0.45, 0.55),
    MILITARY("military", "Military Grade Plate", 4000, "Military Grade", "Very Heavy", 0.20, 0.90, 0.78, 0.60, 0.68);

    private final String id;
    private final String displayName;
    private final int maxDurability;
    private final String protectionLabel;
    private final String weightLabel;
    private final double movementPenalty;
    private final double pistolReduction;
    private final double rifleReduction;
    private final double highPowerReduction;
    private final double shotgunReduction;

    ArmorPlateType(String id, String displayName, int maxDurability, String protectionLabel, String weightLabel,
                   double movementPenalty, double pistolReduction, double rifleReduction,
                   double highPowerReduction, double shotgunReduction) {
        this.id = id;
        this.displayName = displayName;
        this.maxDurability = maxDurability;
        this.protectionLabel = protectionLabel;
        this.weightLabel = weightLabel;
        this.movementPenalty = movementPenalty;
        this.pistolReduction = pistolReduction;
        this.rifleReduction = rifleReduction;
        this.highPowerReduction = highPowerReduction;
        this.shotgunReduction = shotgunReduction;
    }

    String id() {
        return id;
    }

    String displayName() {
        return displayName;
    }

    int maxDurability() {
        return maxDurability;
    }

    String protectionLabel() {
        return protectionLabel;
    }

    String weightLabel() {
        return weightLabel;
    }

    double movementPenalty() {
        return movementPenalty;
    }

    /**
     * Armor piercing keeps 65% of the listed value: HEAVY against an AP rifle round goes from 0.68
     * to 0.442, and a 0.0 stays 0.0.
     */
    double reductionFor(Threat threat, boolean armorPiercing) {
        double reduction = switch (threat) {
            case PISTOL -> pistolReduction;
            case RIFLE -> rifleReduction;
            case HIGH_POWER -> highPowerReduction;
            case SHOTGUN -> shotgunReduction;
        };
        return armorPiercing ? reduction * 0.65 : reduction;
    }

    /**
     * Shot classes chosen per hit by the handler; durabilityLoss and reductionFor both switch over
     * all four.
     */
    enum Threat {
        PISTOL,
        RIFLE,
        HIGH_POWER,
        SHOTGUN
    }
}
