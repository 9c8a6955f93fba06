/*
 * Creates AlertDialog builders and applies the app dialog theme where the platform allows it.
 */
package com.caldalio.umabase.ui.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import com.caldalio.umabase.R;

public class DialogUtils {
    public static AlertDialog.Builder getAlertBuilder(Context ctx) {
        // From Lollipop on, the builder gets TDialogTheme; older versions get the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return _getModernBuilder(ctx);
        } else {
            //Default
            return new AlertDialog.Builder(ctx);
        }
    }

    /**
     * The themed two-argument constructor needs API 11, and this method is only called from the
     * Lollipop branch.
     */
    @TargetApi(11)
    private static AlertDialog.Builder _getModernBuilder(Context ctx) {
        return new AlertDialog.Builder(ctx, R.style.TDialogTheme);
    }

    /**
     * The support-library builder applies the theme on every platform version.
     */
    public static android.support.v7.app.AlertDialog.Builder getCompatAlertBuilder(Context ctx) {
        return new android.support.v7.app.AlertDialog.Builder(ctx, R.style.TDialogTheme);
    }
}
