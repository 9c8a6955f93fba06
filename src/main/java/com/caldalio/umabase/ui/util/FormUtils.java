/*
 * Builds content for form widgets: an ArrayAdapter of email suggestions using the dark dropdown
 * item layout, and a two-line spannable title whose subtitle is drawn smaller.
 */
package com.caldalio.umabase.ui.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.ArrayAdapter;

import com.caldalio.umabase.R;
import com.caldalio.umabase.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FormUtils {

    public static ArrayAdapter<String> buildEmailAutoCompleteAdapter(Context ctx) {
        Set<String> emailSet = new HashSet<>(4);

        List<String> emails = new ArrayList<>(emailSet);
        return new ArrayAdapter<>(ctx,
                R.layout.item_spinner_dark_dropdown, emails);
    }

    /**
     * An empty title gives an empty string even when a subtitle exists. An empty subtitle gives
     * the plain title with no spans.
     */
    public static Spannable buildTitleAndSubtitle(String title, String subtitle) {
        SpannableString result;

        if (StringUtils.isEmpty(title)) {
            result = new SpannableString("");
        } else if (StringUtils.isEmpty(subtitle)) {
            result = new SpannableString(title);
        } else {
            StringBuilder strBuilder = new StringBuilder(128);
            strBuilder.append(title).append('\n');
            // subtitlePos marks where the subtitle starts. For example, "Home" and "Main St" give
            // "Home\nMain St" with subtitlePos 5: the title and newline keep normal size, and the
            // characters from 5 on are drawn at 0.7 size.
            int subtitlePos = strBuilder.length();
            strBuilder.append(subtitle);
            result = new SpannableString(strBuilder.toString());
            result.setSpan(new RelativeSizeSpan(1F), 0, subtitlePos, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            if (strBuilder.length() > subtitlePos) {
                result.setSpan(new RelativeSizeSpan(0.7F), subtitlePos, strBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        return result;
    }

}
