package com.talverix.app;

import com.caldalio.umabase.ui.scenes.StdLoginScene2;
import com.talverix.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, with the booking server and Google stand-ins, and prints the scene that
 * appears and its texts. README: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		try {
			host.launch(MainActivity.class);
			host.waitForScene(StdLoginScene2.class);
			System.out.println("Scene: " + host.sceneName());
			for (String text : host.texts()) System.out.println("  " + text);
		} finally {
			host.stopServers();
		}
	}
}
