package com.caldalio.umabase.ui.scenes;

/**
 * Scenes implementing this get the back key first.
 */
public interface IBackCapableScene {
	/**
	 * @return true when the scene handled the back key itself.
	 */
	public boolean onBack();
}
