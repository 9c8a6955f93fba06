/*
 * Holds the app's custom permission name strings, grouped in a nested permission class.
 */
package com.caldalio.umabase;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.talverix.app.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.talverix.app.permission.MAPS_RECEIVE";
	}
}
