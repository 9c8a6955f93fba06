package com.caldalio.umabase.usagestats;

import java.util.HashMap;
import java.util.Map;

/**
 * A named event with optional string parameters. The parameters take part in equality.
 */
public class UsageEvent extends AbstractUsageEvent {

	private final HashMap<String, String> params;

	public UsageEvent(String name) {
		super(name);
		this.params = new HashMap<String, String>(0);
	}

	public UsageEvent(String name, String paramKey, String paramValue) {
		super(name);
		this.params = new HashMap<String, String>(1);
		this.params.put(paramKey, paramValue);
	}

	/**
	 * The map is copied, so later changes by the caller do not reach the queued event.
	 */
	public UsageEvent(String name, HashMap<String, String> params) {
		super(name);
		this.params = new HashMap<String, String>(params);
	}

	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && params.equals(((UsageEvent) obj).params);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + params.hashCode();
	}

}
