package com.caldalio.umabase.managers.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldalio.umabase.ui.TakseeUIController;

public class UIConfigManager {
	
	private static final String UI_PREFS = "uiconfig";	
	private static final String KEY_UI_INVALIDATIONCODESCENE = "ui.inValCodeScene";
	
	private volatile SharedPreferences prefs;
	
	/**
	 * This flag is set to true when we are in validationcodescene. It is persisted in the
	 * preferences, so that the app can reopen in the right "situation" next time.
	 */
	private volatile boolean inValidationCodeScene;
	
	/**
	 * Must run before setInValidationCodeScene, which writes through prefs. On the first run the
	 * flag reads false.
	 */
	public void init(TakseeUIController tuc){
		this.prefs = tuc.getContext().getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE);
		this.inValidationCodeScene = this.prefs.getBoolean(KEY_UI_INVALIDATIONCODESCENE, false);
	}
	
	public boolean isInValidationCodeScene() {
		return this.inValidationCodeScene;
	}

	public void setInValidationCodeScene(boolean inValidationCodeScene) {
		// Writes only when the value changes, so repeated calls with the same value do not touch
		// storage.
		if (this.inValidationCodeScene != inValidationCodeScene){
			this.inValidationCodeScene = inValidationCodeScene;
			this.prefs.edit().putBoolean(KEY_UI_INVALIDATIONCODESCENE, inValidationCodeScene).commit(); //needs to commit now.
		}
	}

}
