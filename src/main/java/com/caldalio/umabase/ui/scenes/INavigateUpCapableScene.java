package com.caldalio.umabase.ui.scenes;

/**
 * Scenes implementing this handle the action bar's up navigation.
 */
public interface INavigateUpCapableScene {
	public void onNavigateUp();
}
