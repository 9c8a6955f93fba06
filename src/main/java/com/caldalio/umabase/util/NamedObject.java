package com.caldalio.umabase.util;

/**
 * A value with a display name: toString() gives the name, getObject() the value.
 */
public class NamedObject {

	private final String name;
	private final Object object;

	public NamedObject(String name, Object object) {
		this.name = name;
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	@Override
	public String toString() {
		return name;
	}
}
