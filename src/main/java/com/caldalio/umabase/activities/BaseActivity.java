/*
 * Hosts the whole UI in one activity that forwards each lifecycle callback, key event, menu event
 * and activity result to a UIController, which is created as a TakseeUIController along with the
 * activity. onCreate first initialises the controller, then inflates the root layout and hands the
 * controller the root frame, the support action bar and a NavMenuController built over that same
 * controller. Key handlers let the controller consume an event first and fall back to the
 * framework otherwise. Most lifecycle methods log through Debug before notifying the controller.
 */
package com.caldalio.umabase.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.UIController;
import com.caldalio.umabase.ui.navmenu.NavMenuController;
import com.caldalio.umabase.util.Debug;

public class BaseActivity extends AppCompatActivity {

	private UIController uiController = new TakseeUIController();
	private NavMenuController navMenuController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The controller is initialised with the saved state before the layout exists; it receives
		// its container only afterwards, through setUIContainer.
		uiController.init(this,savedInstanceState);
		setContentView(R.layout.root);
		
		FrameLayout container = (FrameLayout)findViewById(R.id.root_frameLayout);
		// The cast holds because uiController is only ever assigned a TakseeUIController, in its
		// field initialiser.
		navMenuController = new NavMenuController(this,(TakseeUIController)uiController);
		uiController.setUIContainer(container,getSupportActionBar(),navMenuController);		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed = uiController.onKeyUp(keyCode,event);
		if(!consumed){
			return super.onKeyUp(keyCode,event);
		}else{
			return consumed;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = uiController.onKeyDown(keyCode,event);
		if(!consumed){
			// A back press the controller did not consume closes this activity instead of taking
			// the default back behaviour.
			if (keyCode == KeyEvent.KEYCODE_BACK){
				consumed = true;
				finish();
			}else{
				consumed = super.onKeyDown(keyCode,event);
			}
		}
		return consumed;
	}

	@Override
	protected void onPause() {
		Debug.d("--appOnPause--");
        super.onPause();
        uiController.appPause();
    }
    
    @Override
    protected void onResume() {
    	Debug.d("--appOnResume--");
		super.onResume();
		uiController.appResume();   
    }

    @Override
    protected void onStop() {
    	Debug.d("--appOnStop--");
    	super.onStop();
    	uiController.appStop();
    }
    
    @Override
    protected void onRestart() {
    	Debug.d("--appOnRestart--");
    	super.onRestart();
    	uiController.appRestart();
    }
    
    @Override
    protected void onStart() {
		Debug.d("--appOnStart--");
    	super.onStart();
    	uiController.appStart();
    }
    
    @Override
	protected void onDestroy() {
		// Unlike the other lifecycle hooks, the controller is notified before super.onDestroy,
		// while the activity is still intact.
		uiController.appDestroy();		
		super.onDestroy();
	}  
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	uiController.saveUIState(outState);
    }


    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		uiController.appStartedFromExternalIntent(intent);    	
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		uiController.appConfigurationChanged(newConfig);
	}

	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		uiController.onLowMemory();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiController.onActivityResult(requestCode, resultCode, data);
	}



	@Override
	public boolean onSupportNavigateUp() {
		return uiController.onNavigateUp();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item != null) {
			int id = item.getItemId();
			// The action bar home button goes to the controller's up navigation rather than to its
			// onOptionsItemSelected.
			if (id == android.R.id.home) {
				return onSupportNavigateUp();
			}
		}
		return uiController.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return uiController.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return uiController.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		uiController.onPostCreate(savedInstanceState);
	}
}
