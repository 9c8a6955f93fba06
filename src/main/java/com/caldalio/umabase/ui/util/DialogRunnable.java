package com.caldalio.umabase.ui.util;

import android.app.AlertDialog;

/**
 * Action for a dialog's positive button. The dialog stays open; the action dismisses it when
 * done.
 */
public interface DialogRunnable {
	void run(AlertDialog dialog);
}
