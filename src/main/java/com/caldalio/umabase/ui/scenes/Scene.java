/*
 * Base class for each screen. Its constructor replaces the controller's content view with a newly
 * inflated layout and sets up the action bar, and subclasses find their widgets in that layout
 * through findViewById. Lifecycle, menu and key hooks are defaults that subclasses override. It
 * keeps both the generic UIController and, when the controller is one, the TakseeUIController;
 * otherwise tuiController is null.
 */
package com.caldalio.umabase.ui.scenes;

import android.content.Context;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.UIController;

import java.util.ArrayList;

public abstract class Scene {
    /**
     * Sentinel values: 0 means no menu or no title and -1 means no parent; the ACTIONBAR_ICON
     * values are matched in the constructor's switch.
     */
    protected static final int NO_MENU = 0;
    protected static final int NO_PARENT = -1;
    /**
     * Being 1, and so non-negative, it enables the up button just like a real parent id would.
     */
    protected static final int PARENT_OVERRIDE = 1;
    protected static final int NO_TITLE = 0;
    protected static final int ACTIONBAR_ICON_EMPTY = -1;
    protected static final int ACTIONBAR_ICON_APPLOGO = 0;

    private final View contentView;
    protected final UIController uiController;
    /**
     * Same object as uiController when it is a TakseeUIController; setSceneName and loadAnimation
     * go through it, so they need that controller type.
     */
    protected final TakseeUIController tuiController;
    private int sceneNameId;
    private final int parentSceneId;
    private final int menuResId;
    private boolean showActionBar;

    public Scene(UIController uiController, int contentViewResId, int sceneNameId, int actionbarIconResId, int parentSceneId, int menuResId, boolean showActionBar) {
        this.uiController = uiController;
        this.sceneNameId = sceneNameId;
        this.parentSceneId = parentSceneId;
        this.showActionBar = showActionBar;
        this.menuResId = menuResId;

        if (uiController instanceof TakseeUIController)
            tuiController = (TakseeUIController)uiController;
        else
            tuiController = null;

        // The old view is removed before the new layout is inflated and set, so only the latest
        // scene's layout is on screen.
        uiController.removeView();
        contentView = uiController.inflateView(contentViewResId);
        uiController.setView(contentView);
        // -1 clears the logo, 0 uses the app icon, and any other value is used as a drawable id.
        switch (actionbarIconResId) {
            case ACTIONBAR_ICON_EMPTY:
                uiController.setActionBarLogo(0);
                break;
            case ACTIONBAR_ICON_APPLOGO:
                uiController.enableActionBarAppIcon();
                break;
            default:
                uiController.setActionBarLogo(actionbarIconResId);
        }
        // The up button is enabled for any parentSceneId of 0 or more; NO_PARENT (-1) disables it.
        uiController.setActionBarUpButtonEnabled(parentSceneId >= 0);
    }

    public Scene(UIController uiController, int contentViewResId, int sceneNameId, int parentSceneId) {
        // Shorthand with an empty action bar icon, no menu and the action bar shown.
        this(uiController, contentViewResId, sceneNameId, -1, parentSceneId, 0, true);
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    public String getSceneName() {
        // A sceneNameId of 0 (NO_TITLE) gives an empty name.
        return sceneNameId != 0 ? uiController.getContext().getString(sceneNameId) : "";
    }

    public void setSceneName(int sceneNameId) {
        this.sceneNameId = sceneNameId;
        // Also pushes the new name to the controller so the title on screen changes.
        tuiController.refreshSceneName(getSceneName());
    }

    public String getString(int id) {
        return uiController.getString(id);
    }

    public String getString(int id, Object ... params) {
        return uiController.getContext().getString(id, params);
    }

    protected Animation loadAnimation(int resId) {
        return AnimationUtils.loadAnimation(this.tuiController.getContext(), resId);
    }

    public int getParentSceneId() {
        return parentSceneId;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true only when a menu resource was given and has been inflated into the menu.
        if (menuResId != 0) {
            uiController.getMenuInflater().inflate(menuResId, menu);
            return true;
        }
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }


    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    public void close() {}

    public void refresh() {}

    public void pauseScene() {}

    public void resumeScene() {}

    public void onLowMemory() {}

    public void processVoiceInputResult(boolean isFinalResult, ArrayList<String> textResults) {}

    public Context getContext() {return uiController.getContext();}

    public boolean showActionBar(){return showActionBar;}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
