package com.caldalio.umabase.usagestats;

/**
 * An event waiting in the usage stats queue. Events are values: two events of the same class with
 * the same name are equal, so the queue can drop duplicates.
 */
public abstract class AbstractUsageEvent {

	private final String name;

	protected AbstractUsageEvent(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null || obj.getClass() != getClass()) return false;
		AbstractUsageEvent other = (AbstractUsageEvent) obj;
		return name == null ? other.name == null : name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

}
