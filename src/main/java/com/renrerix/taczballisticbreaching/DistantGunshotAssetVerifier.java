/*
 * Checks once whether the distant gunshot sound files can be found through the class loader,
 * logging each missing one. The outcome is kept in two static flags, so later calls return without
 * touching the class loader.
 */
package com.renrerix.taczballisticbreaching;

import java.net.URL;
import java.util.List;

public final class DistantGunshotAssetVerifier {
	private static final List<String> REQUIRED_ASSETS = List.of(
		"assets/tacz_tactical_breaching/sounds/distant/rifle_pop_1.ogg",
		"assets/tacz_tactical_breaching/sounds/distant/rifle_echo_1.ogg",
		"assets/tacz_tactical_breaching/sounds/distant/pistol_pop_1.ogg",
		"assets/tacz_tactical_breaching/sounds/distant/gun_distance_300.ogg",
		"assets/tacz_tactical_breaching/sounds/distant/gun_distance_1000.ogg",
		"assets/tacz_tactical_breaching/sounds/distant/gun_distance_3000.ogg",
		"assets/tacz_tactical_breaching/sounds/distant/gun_distance_7000.ogg"
	);

	private static boolean checked;
	private static boolean missing;

	private DistantGunshotAssetVerifier() {
	}

	public static boolean verifyOnce() {
		if (checked) {
			return !missing;
		}
		// checked is set before the scan, so a scan is never repeated even when it finds gaps, and
		// missing stays true once it is set.
		checked = true;

		ClassLoader loader = DistantGunshotAssetVerifier.class.getClassLoader();
		for (String asset : REQUIRED_ASSETS) {
			// getResource returns null for a path it cannot find. Every asset is checked rather
			// than stopping at the first gap, so all missing files are logged.
			URL resource = loader.getResource(asset);
			if (resource == null) {
				missing = true;
				TaczTacticalBreaching.LOGGER.warn("Missing distant gunshot sound asset: {}", asset);
			}
		}

		return !missing;
	}

	/**
	 * Runs the check first if it has not run yet, then returns the inverse of what verifyOnce
	 * reports.
	 */
	public static boolean hasMissingAssets() {
		verifyOnce();
		return missing;
	}
}
