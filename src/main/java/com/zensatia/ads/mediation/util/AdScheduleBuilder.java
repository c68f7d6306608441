package com.zensatia.ads.mediation.util;

import com.zensatia.ads.mediation.model.AdSchedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a schedule in the order the names are added.
 */
public class AdScheduleBuilder {
	private List<AdSchedule> mList = new ArrayList<AdSchedule>();

	public AdScheduleBuilder add(String name, int sec) {
		AdSchedule ad = new AdSchedule();
		ad.name = name;
		ad.sec = sec;
		mList.add(ad);
		return this;
	}

	public List<AdSchedule> build() {
		// Returns a copy, so later add calls don't change lists already built; the AdSchedule
		// objects are shared.
		return new ArrayList<AdSchedule>(mList);
	}
}
