package com.caldalio.umabase.ui.scenes;

import android.location.Location;

/**
 * Scenes implementing this are given every new device location while they are shown.
 */
public interface ILocationScene {
	public void locationChanged(Location location);
}
