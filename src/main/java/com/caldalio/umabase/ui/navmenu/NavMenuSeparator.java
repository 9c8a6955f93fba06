package com.caldalio.umabase.ui.navmenu;

/**
 * A divider line between menu sections. It has no text, icon or action.
 */
public class NavMenuSeparator extends NavigationMenuAction {

	public NavMenuSeparator() {
		super(null, null, null, null);
	}
}
