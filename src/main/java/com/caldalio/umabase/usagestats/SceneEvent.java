package com.caldalio.umabase.usagestats;

/**
 * A screen view. The name is the scene's name.
 */
public class SceneEvent extends AbstractUsageEvent {

	public SceneEvent(String sceneName) {
		super(sceneName);
	}

}
