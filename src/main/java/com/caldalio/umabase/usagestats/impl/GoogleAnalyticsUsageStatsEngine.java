// Stand-in for the Google Analytics engine: no Analytics library is available, so events are only
// logged through Debug.
package com.caldalio.umabase.usagestats.impl;

import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.usagestats.AbstractUsageEvent;
import com.caldalio.umabase.usagestats.SceneEvent;
import com.caldalio.umabase.usagestats.UsageEvent;
import com.caldalio.umabase.usagestats.UsageStatsEngine;
import com.caldalio.umabase.util.Debug;

public class GoogleAnalyticsUsageStatsEngine implements UsageStatsEngine {

	@Override
	public void init(ControllerService service) {
		// The service is not kept.
		Debug.d("UsageStats: analytics engine started (log only)");
	}

	@Override
	public void processEvent(AbstractUsageEvent event) {
		// Only these two event kinds are logged; any other AbstractUsageEvent subclass, or a null
		// event, falls through both checks and is dropped without a trace.
		if (event instanceof SceneEvent) {
			Debug.d("UsageStats: screen " + event.getName());
		} else if (event instanceof UsageEvent) {
			// Parameters print through HashMap's toString, such as {screen=map}, in no set order.
			Debug.d("UsageStats: event " + event.getName() + " " + ((UsageEvent) event).getParams());
		}
	}

	@Override
	public void close() {
		Debug.d("UsageStats: analytics engine closed");
	}

}
