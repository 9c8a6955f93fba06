/*
 * Manages the side drawer. It fills the header with the current user's name and email, rebuilds
 * the item list from the UI controller's menu options, and defers a tapped item's action until the
 * drawer has finished closing. Each refresh removes every child after the first two and then
 * appends a separator, a custom view or a standard text row for each option. Opening the drawer
 * triggers a rebuild; a tap stores the action in activeAction, closes the drawer, and the close
 * callback runs it once. The rest forwards toggle, lock and progress calls to the DrawerLayout,
 * the ActionBarDrawerToggle and the progress bar.
 */
package com.caldalio.umabase.ui.navmenu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.activities.BaseActivity;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.util.DisplayUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class NavMenuController implements View.OnClickListener {

	private TakseeUIController tuiController;

	private ActionBarDrawerToggle drawerToggle;
	private LinearLayout navMenuLayout;
	private DrawerLayout navDrawerLayout;
	private final LayoutInflater inflater;
	private TextView txtHeaderTitle;
	private TextView txtHeaderSubtitle;
	private ProgressBar progressBar;

	// Action to run once the drawer has finished closing.
	private NavigationMenuAction activeAction;

	/**
	 * Set once a user has filled the header, so later refreshes skip the header; reset() clears it
	 * to pick up a different user.
	 */
	private boolean headerInitialized;

	/**
	 * Inverts the colour channels: each of R, G and B becomes 255 minus its value, and alpha is
	 * kept. For example, red 200 becomes 55.
	 */
	private ColorFilter colorFilter_Negative;

	/**
	 * Drawer toggle that also refreshes the options menu on open and close, runs the deferred
	 * action after closing and rebuilds the items on opening.
	 */
	private final class CustomDrawerListener extends ActionBarDrawerToggle {

		private final BaseActivity activity;

		private CustomDrawerListener(BaseActivity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
			super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
			this.activity = activity;
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			// The field is cleared before running the action, so if the action reopens or closes
			// the drawer, the same action does not run a second time.
			if (activeAction != null) {
				NavigationMenuAction actionToRun = activeAction;
				activeAction = null;
				actionToRun.run();
			}
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			refreshNavigationMenu();
		}

	}

	public NavMenuController(BaseActivity activity, TakseeUIController tuiController) {
		this.tuiController = tuiController;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		navDrawerLayout = (DrawerLayout) activity.findViewById(R.id.root_drawerLayout);
		navMenuLayout = (LinearLayout) activity.findViewById(R.id.root_navdrawer);
		navDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		txtHeaderTitle = (TextView) activity.findViewById(R.id.root_navdrawer_txt_header);
		txtHeaderSubtitle = (TextView) activity.findViewById(R.id.root_navdrawer_txt_headersubtitle);

		progressBar = (ProgressBar) activity.findViewById(R.id.root_navdrawer_progress);

		// Zero is passed for both accessibility description resources.
		drawerToggle = new CustomDrawerListener(activity, navDrawerLayout, 0, 0);
		navDrawerLayout.setDrawerListener(drawerToggle);

		colorFilter_Negative = new ColorMatrixColorFilter(new float[] { -1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0 });
	}

	/**
	 * Builds the menu once before the drawer is first opened.
	 */
	public void preInit() {
		refreshNavigationMenu();
	}

	public void lockMenuClosed() {
		navDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	protected void refreshNavigationMenu() {
		// While no user is known, the header is blanked and the flag stays false, so each refresh
		// tries again.
		if (!headerInitialized) {
			if (tuiController.getCurrentUser() != null) {
				headerInitialized = true;
				txtHeaderTitle.setText(tuiController.getCurrentUser().getName());
				txtHeaderSubtitle.setText(tuiController.getCurrentUser().getEmail());
			} else {
				txtHeaderTitle.setText("");
				txtHeaderSubtitle.setText("");
			}
		}

		// The option list is fetched before clearing; its order is the order of the rows.
		LinkedList<NavigationMenuAction> menuActions = tuiController.getNavigationMenuOptions();
		_clearMenu();
		
		if (menuActions.size() > 0) {
			Iterator<NavigationMenuAction> it = menuActions.iterator();
			// Sizes in dp are converted to pixels once per rebuild: a 64 dp row, a 1 dp separator,
			// 18 dp between icon and text, and 14 dp left and 6 dp right padding.
			int rowHeight = _px(64);
			int separatorHeight = _px(1);
			int txtDrawablePadding = _px(18);
			int txtPaddingLeft = _px(14);
			int txtPaddingRight = _px(6);
			while (it.hasNext()) {
				NavigationMenuAction action = it.next();
				// Each option becomes one of three kinds of view, and type is checked in that
				// order: separator first, then custom view, then the standard text row.
				if (action instanceof NavMenuSeparator) {
					View separator = new View(tuiController.getContext());
					separator.setBackgroundColor(tuiController.getColor(R.color.navmenu_separator_bg));
					LinearLayout.LayoutParams lp_separator = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight, 0);
					lp_separator.setMargins(tuiController.getContext().getResources().getDimensionPixelSize(R.dimen.navmen_left_margin), 0, 0, 0);
					navMenuLayout.addView(separator, lp_separator);
				} else if (action instanceof CustomViewNavigationMenuAction) {
					// The drawer layout is passed as the inflation container only for layout
					// parameters; the view is added to the menu layout.
					View customView = ((CustomViewNavigationMenuAction) action).getCustomView(inflater, navDrawerLayout);
					LinearLayout.LayoutParams lp_custom = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
					navMenuLayout.addView(customView, lp_custom);
				} else {
					TextView txtItem = new TextView(tuiController.getContext());
					txtItem.setText(action.getText());
					Drawable iconDrawable = action.getIconDrawable();
					if (iconDrawable != null) {
						txtItem.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
						txtItem.setCompoundDrawablePadding(txtDrawablePadding);
					}
					txtItem.setBackgroundResource(R.drawable.bg_clickable_text);
					txtItem.setPadding(txtPaddingLeft, 0, txtPaddingRight, 0);
					txtItem.setGravity(Gravity.CENTER_VERTICAL);
					// The action is stored as the tag so that the shared onClick can recover it.
					txtItem.setTag(action);
					txtItem.setOnClickListener(this);
					txtItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

					LinearLayout.LayoutParams lp_item = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight, 0);
					navMenuLayout.addView(txtItem, lp_item);
				}
			}
		}
	}

	private int _px(float dp) {
		return DisplayUtils.dp2px(tuiController.getContext().getResources(), dp);
	}

	/**
	 * Removes children from the end down to index 2. For example, with 5 children it removes
	 * indices 4, 3 and 2, and with 2 or fewer it removes nothing.
	 */
	private void _clearMenu() {
		int numChildren = navMenuLayout.getChildCount();
		if (numChildren > 1) {
			for (int i = numChildren - 1; i > 1; i--) { // keep the first two children
				navMenuLayout.removeViewAt(i);
			}
		}
	}

	public void syncState() {
		drawerToggle.syncState();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return drawerToggle.onOptionsItemSelected(item);
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void disableDrawerIndicator() {
		drawerToggle.setDrawerIndicatorEnabled(false);
	}

	@Override
	public void onClick(View v) {
		Object v_Tag = v.getTag();
		// Only views tagged with an action react; the action runs later in onDrawerClosed, not
		// here.
		if (v_Tag != null && v_Tag instanceof NavigationMenuAction) {
			activeAction = (NavigationMenuAction) v_Tag;
			closeMenu();
		}
	}

	public void openMenu() {
		navDrawerLayout.openDrawer(Gravity.START);
	}

	public void closeMenu() {
		navDrawerLayout.closeDrawer(Gravity.START);
	}

	public boolean isOpen() {
		return navDrawerLayout.isDrawerOpen(Gravity.START);
	}

	/**
	 * When not refreshing, the bar is INVISIBLE, so the header keeps its height.
	 */
	public void setRefreshing(boolean refreshing) {
		progressBar.setIndeterminate(refreshing);
		progressBar.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Rebuilds only while the drawer is visible, since opening it rebuilds anyway.
	 */
	public void repaint() {
		if (isOpen()) {
			refreshNavigationMenu();
		}
	}

	/**
	 * Forces the header to be filled again from the current user, then rebuilds the list.
	 */
	public void reset() {
		headerInitialized = false;
		refreshNavigationMenu();
	}

}
