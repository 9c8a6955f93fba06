/*
 * Holds an immutable label and key for a searchable list; a non-null key marks it as a server
 * result and a null key as recently used, and toString shows only the label.
 */
package com.caldalio.umabase.model.util;

public class BookingBreakSearchableValue {

	public static final int TYPE_FROM_SERVER = 0;
	public static final int TYPE_RECENTLY_USED = 1;
	
	private final String label;
	private final String key;
	private final boolean fromServer;

	public BookingBreakSearchableValue(String label, String key) {
		this.label = label;
		this.key = key;

		// The origin is derived only from the key, so a recently used entry is any value built
		// with a null key.
		this.fromServer = this.key != null;
	}

	public String getLabel() {
		return label;
	}


	public String getKey() {
		return key;
	}

	public boolean isResultFromServer() {
		return fromServer;
	}

	public int getType() {
		int type = TYPE_RECENTLY_USED;
		if (this.fromServer)
			type = TYPE_FROM_SERVER;
		
		return type;
	}

	@Override
	public String toString() {
		return getLabel();
	}


}
