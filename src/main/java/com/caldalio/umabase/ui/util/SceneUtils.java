/*
 * Helpers for views and drawables: drawing a text label as a TextView's left compound drawable,
 * converting dp to pixels, and tinting drawables with the primary colour or with colour state
 * lists.
 */
package com.caldalio.umabase.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.ui.drawables.TextDrawable;

public class SceneUtils {
    /**
     * Sets a text label as left compound drawable, using the normal text color
     */
    public static Paint setlabelToTextView(Resources resources, TextView inputTxt, int labelStrId, Paint labelPaint) {
        // The label colour defaults to R.color.text_normal.
        return setlabelToTextView(resources, inputTxt, labelStrId, labelPaint, R.color.text_normal);
    }

    /**
     * Sets a text label as left compound drawable.
     * A new paint with the given color is created if none is provided.
     */
    public static Paint setlabelToTextView(Resources resources, TextView inputTxt, int labelStrId, Paint labelPaint, int colorId) {
        // The paint is returned so a caller can pass it back next time and skip creating it. When
        // a paint is passed in, colorId is ignored.
        if (labelPaint == null) {

            labelPaint = new Paint();
            labelPaint.setColor(resources.getColor(colorId));
            // The label is a little smaller than the input text. For example, with 16 px text at
            // density 2.0, 1.2 dp is 2.4 px, which gives 13.6 px.
            labelPaint.setTextSize(inputTxt.getTextSize() - SceneUtils.dp2px(resources, 1.2f));
        }

        Drawable textLabel = new TextDrawable(labelPaint, resources.getString(labelStrId));
        inputTxt.setCompoundDrawables(textLabel, null, null, null);
        return labelPaint;
    }


    /**
     * Convenience method to convert dp to px
     */
    public static float dp2px(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }


    public static Drawable tintDrawableWithPrimaryColor(Context ctx, int srcDrawableId) {
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable d = DrawableCompat.wrap(ctx.getResources().getDrawable(srcDrawableId).mutate());
        // SRC_IN keeps the drawable's alpha shape and replaces its colours with the tint.
        DrawableCompat.setTintMode(d, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(d,  ctx.getResources().getColor(R.color.primary));
        return d;
    }

    /**
     * Tints the given drawable in place and returns the same object.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static Drawable tintStateListDrawableWithPrimaryColor(Context ctx, int srcDrawableId) {
        // Unlike tintDrawableWithPrimaryColor, this does not call mutate(), and the tint colour is
        // picked per view state from a colour state list.
        Drawable d = DrawableCompat.wrap(ctx.getResources().getDrawable(srcDrawableId));
        DrawableCompat.setTintList(d, ctx.getResources().getColorStateList(R.color.clickable_icon_bg_color));
        return d;
    }

    //Tints a checkbox drawable with the checkbox-specific color state list
    public static Drawable tintCheckButtonWithPrimaryColor(Context ctx, int srcDrawableId) {
        Drawable d = DrawableCompat.wrap(ctx.getResources().getDrawable(srcDrawableId));
        DrawableCompat.setTintList(d, ctx.getResources().getColorStateList(R.color.clickable_checkbox_bg_color));
        return d;
    }
}
