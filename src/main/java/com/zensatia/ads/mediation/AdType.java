package com.zensatia.ads.mediation;

/**
 * Ad types. toString() gives the lowercase name used as the type segment of config keys, such as
 * "wad.interstitial.id".
 */
public enum AdType {
	BANNER,
	INTERSTITIAL,
	REWARD;

	@Override
	public String toString() {
		// Locale.US keeps the result stable in locales such as Turkish, where "I" lowers to a
		// dotless i.
		return name().toLowerCase(java.util.Locale.US);
	}

	/**
	 * True when the key already starts with this type's name, e.g. "banner_mrect.id" for BANNER.
	 */
	public boolean hasTypePrefix(String key) {
		return key.startsWith(toString());
	}
}
