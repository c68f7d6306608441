package com.zensatia.ads.mediation.model;

/**
 * One schedule entry: the adapter name, its display time in seconds, its tag ("k1=v1, k2=v2")
 * and the time of its last failure (0 when it never failed).
 */
public class AdSchedule {
	public String name;
	public int sec;
	/**
	 * Stays null for entries from AdScheduleBuilder, which never sets it.
	 */
	public String tag;
	public long failedTime = 0;
}
