package com.caldalio.umabase.ui.util;

/**
 * One row of a simple menu list: id, icon, title, and whether choosing it opens another scene.
 */
public class SimpleMenuEntry {

	private final int itemId;
	private final int iconResId;
	private final int titleResId;
	private final boolean actionOpenAnotherScene;

	public SimpleMenuEntry(int itemId, int iconResId, int titleResId, boolean actionOpenAnotherScene) {
		this.itemId = itemId;
		this.iconResId = iconResId;
		this.titleResId = titleResId;
		this.actionOpenAnotherScene = actionOpenAnotherScene;
	}

	public int getItemId() {
		return itemId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public boolean isActionOpenAnotherScene() {
		return actionOpenAnotherScene;
	}
}
