package com.caldalio.umabase.usagestats;

import com.caldalio.umabase.services.ControllerService;

/**
 * A usage stats backend. processEvent runs on the usage stats queue thread with no exception
 * guard, so it must not throw.
 */
public interface UsageStatsEngine {

	void init(ControllerService service);

	void processEvent(AbstractUsageEvent event);

	void close();

}
