/*
 * Holds a drawer entry's label, icon and click behaviour; NavMenuController draws the standard row
 * from the text and icon and calls run() after the drawer closes.
 */
package com.caldalio.umabase.ui.navmenu;

import android.graphics.drawable.Drawable;

import com.caldalio.umabase.ui.TakseeUIController;

public class NavigationMenuAction {

	/**
	 * Protected so that subclasses can reach the UI controller from their own view listeners.
	 */
	protected TakseeUIController tuiController;
	private String text;
	private Drawable icon;
	private NavMenuRunnable onClickAction;

	public NavigationMenuAction(TakseeUIController tuiController, String text, Drawable icon, NavMenuRunnable onClickAction) {
		this.tuiController = tuiController;
		this.text = text;
		this.icon = icon;
		this.onClickAction = onClickAction;
	}

	public String getText() {
		return text;
	}

	public Drawable getIconDrawable() {
		return icon;
	}

	/**
	 * A null action, as set by custom-view entries, makes this a no-op; otherwise the runnable
	 * receives the UI controller.
	 */
	public void run() {
		if (onClickAction != null) {
			onClickAction.run(tuiController);
		}
	}

}
