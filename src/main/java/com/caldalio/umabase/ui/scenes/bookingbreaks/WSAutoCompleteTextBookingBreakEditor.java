/*
 * Edits a booking-break value in an upper-case AutoCompleteTextView whose dropdown is filled from
 * server search results. Each text change recolours the text against the break's regex and, when
 * the text is not empty, puts it in a one-slot queue read by a QueryResolverTask thread started in
 * the constructor. That thread takes the latest queued text and starts at most one search every
 * 1.4 seconds. Results replace the dropdown contents on the UI thread and are also kept as
 * upper-case strings, which validateValue accepts without a regex check. close() ends the
 * background thread.
 */
package com.caldalio.umabase.ui.scenes.bookingbreaks;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.model.util.BookingBreakSearchableValue;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This class displays an empty AutoCompleteTextView whose suggestions are searched on the
 * server for the booking break.
 * If the booking break has a regex property, the value is matched against it; on mismatch
 * the text is colored as an error and validation fails.
 * While the text changes, the search looks for results at most once every certain period of time.
 */

public class WSAutoCompleteTextBookingBreakEditor extends BookingBreakEditor implements TextWatcher {
    /**
     * Raw regex from the booking break, possibly in "/expr/" form; _normalizeRegex converts it
     * before compiling.
     */
    private final String regex;
    private final BookingBreak bb;
    private final TakseeUIController tuiController;
    private Pattern pattern;
    /**
     * Both colours are read only when a regex exists, which is the only case where _checkRegex
     * runs.
     */
    private int normalTextColor;
    private int errorTextColor;
    private ArrayAdapter<BookingBreakSearchableValue> adapter;

    private boolean enableSearch;

    /**
     * Upper-cased strings from the last non-empty search result. A background task writes them and
     * validateValue reads them, so every access holds suggestionsLock. Empty or failed searches
     * leave the previous list in place.
     */
    private ArrayList<String> suggestions = null;
    private final Object suggestionsLock = new Object();
    /**
     * One-slot queue: a new query overwrites any query the resolver has not yet taken. The array
     * is also the monitor for wait/notify.
     */
    private final String[] queriesToProcess = new String[1];
    private Thread queryResolverThread;
    private QueryResolverTask queryResolverTask;

    public WSAutoCompleteTextBookingBreakEditor(TakseeUIController tuiController, BookingBreak bb, ViewGroup parent) {
        // The view is built by a static helper because instance fields cannot be used before
        // super() returns.
        super(_createAutoCompleteEditText(bb, tuiController, parent));
        BookingBreakSearchableValue[] dummyArray = new BookingBreakSearchableValue[0];
        adapter = new ArrayAdapter<BookingBreakSearchableValue>(tuiController.getContext(), R.layout.item_spinner_dark_dropdown, dummyArray);
        ((AutoCompleteTextView) getView()).setAdapter(adapter);

        this.tuiController = tuiController;
        this.regex = bb.getRegex();
        EditText et = (EditText) (getView());
        if (regex != null && regex.length() > 0) {
            normalTextColor = et.getCurrentTextColor();
            errorTextColor = tuiController.getColor(R.color.booking_red);
            // pattern stays null when there is no regex or it does not compile, and _checkRegex
            // is then skipped.
            try {
                pattern = Pattern.compile(_normalizeRegex(regex));
            } catch (PatternSyntaxException e) {
                Debug.e("Error compiling regex [" + _normalizeRegex(regex) + "]. Ignoring validation for booking break id=[" + bb.getId() + "]", e);
            }
        }
        // The default text was set in _createAutoCompleteEditText before this listener is
        // attached, so it triggers neither a search nor a colour check.
        et.addTextChangedListener(this);


        // The thread keeps running until close() stops it.
        queryResolverTask = new QueryResolverTask(queriesToProcess);
        queryResolverThread = new Thread(queryResolverTask, "BBreak value resolver");
        queryResolverThread.start();
        enableSearch = true;
        this.bb = bb;
    }

    private static View _createAutoCompleteEditText(BookingBreak bb, TakseeUIController tuiController, ViewGroup parent) {
        final AutoCompleteTextView et = (AutoCompleteTextView) tuiController.inflateView(R.layout.item_bbreaks_textautocomplete2, parent, true);
        // With a threshold of 1, the dropdown can appear after a single character.
        et.setThreshold(1);
        if (StringUtils.isNoEmpty(bb.getNotes())) {
            et.setHint(bb.getNotes());
        }
        if (StringUtils.isNoEmpty(bb.getDefaultValue())) {
            et.setText(bb.getDefaultValue());
        }
        // AllCaps upper-cases typed text, matching the upper-cased strings kept in suggestions.
        et.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        return et;
    }

    public String getSelectedValue() {
        return ((EditText) getView()).getText().toString().toUpperCase(Locale.getDefault());
    }

    public void setError(String msg) {
        ((EditText) getView()).setError(msg);
    }

    /**
     * Returns null when the value is accepted and an error message otherwise. A value is accepted
     * if it exactly matches a current suggestion, or if it is empty, or if no regex is set, or if
     * it matches the regex.
     */
    public String validateValue() {
        String error = null;
        String newValue = getSelectedValue();
        boolean found = false;

        if (ValidationUtils.isNoEmpty(newValue)) {
            synchronized (suggestionsLock) {
                found = (suggestions != null && suggestions.size() > 0) ? suggestions.contains(newValue) : false;
            }
        }
        // A value that is not a suggestion is accepted only if it passes the regex check below.
        if (!found) {
            if (regex != null && regex.length() > 0) {
                if (!ValidationUtils.isEmpty(newValue)) {
                    try {
                        Matcher matcher = pattern.matcher(newValue);
                        if (!matcher.matches()) {
                            if (StringUtils.isEmpty(bb.getNotes())) {
                                error = tuiController.getString(R.string.bbreaks_error_regex, bb.getTitle());
                            } else {
                                error = tuiController.getString(R.string.bbreaks_error_regex, bb.getTitle()) + ": " + bb.getNotes();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while matching is logged and leaves error null, so the
                        // value is accepted. This includes the case where pattern stayed null
                        // after a failed compile.
                        Debug.e("Error compiling regex [" + _normalizeRegex(regex) + "]. Ignoring validation for booking break id=[" + bb.getId() + "]", e);
                    }
                }
            }
        }
        return error;
    }

    // Turns "/expr/" into "^expr$"; anything else is returned unchanged
    private String _normalizeRegex(String regex) {
        // Example: "/[A-Z]{3}/" becomes "^[A-Z]{3}$". "//" is returned unchanged because the
        // length must exceed 2.
        return (regex != null && regex.length() > 2 && regex.startsWith("/") && regex.endsWith("/")) ? "^" + regex.substring(1, regex.length() - 1) + "$" : regex;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (pattern != null) {
            _checkRegex();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (enableSearch) {
            // A non-empty text is queued for search. Empty text clears the dropdown at once, but
            // the suggestions used by validateValue are left untouched.
            if (s.length() > 0) {
                _addQueryToQueue(s.toString());
            } else {
                adapter.clear();
            }
        }
    }

    private void _addQueryToQueue(String value) {
        synchronized (queriesToProcess) {
            queriesToProcess[0] = value;
            queriesToProcess.notify();
        }
    }

    private void _checkRegex() {
        EditText et = (EditText) (this.getView());
        String newValue = et.getText().toString();
        boolean matched = true;
        // Empty text counts as matching, so clearing the field restores the normal colour.
        if (newValue != null && newValue.length() > 0) {
            Matcher matcher = pattern.matcher(newValue);
            matched = matcher.matches();
        }

        if (!matched) {
            _updateTextColor(et, errorTextColor);
        } else {
            _updateTextColor(et, normalTextColor);
        }
    }

    private void _updateTextColor(EditText et, int color) {
        // Skips setTextColor when the colour is already right, since this runs on every keystroke.
        if (et.getCurrentTextColor() != color) {
            et.setTextColor(color);
        }
    }


    private void _stopQueryResolver() {
        if (queryResolverTask != null) {
            queryResolverTask.stop();
            try {
                // Interrupting wakes the thread from wait() or sleep(), so it notices the stop
                // flag without waiting for another query.
                queryResolverThread.interrupt();
            } catch (Exception ignored) {

            }
        }

    }

    public void close() {
        _stopQueryResolver();
    }


    /**
     * Consumer of the one-slot queue. If queries arrive faster than every 1.4 s, only the newest
     * is searched; for example, "A", "AB" and "ABC" typed during one sleep lead to a single search
     * for "ABC".
     */
    public class QueryResolverTask implements Runnable {
        private String[] queue;
        private volatile boolean stop = false;

        public QueryResolverTask(String[] queue) {
            this.queue = queue;
        }

        public void stop() {
            stop = true;
        }

        @Override
        public void run() {
            String value;
            while (!stop) {
                synchronized (queue) {
                    // The slot is read and cleared under the lock, so a query written afterwards
                    // is kept for the next pass.
                    value = queue[0];
                    if (value != null) {
                        queue[0] = null;
                    }
                }
                if (value != null) {
                    _doSearch(value);
                    try {
                        // Throttles searches: the next queued text is taken only after this pause.
                        Thread.sleep(1400);
                    } catch (InterruptedException ignored) {
                    }
                } else if (!stop) {
                    try {
                        synchronized (queue) {
                            // The slot is checked again under the lock before waiting, so a notify
                            // sent between the two synchronized blocks is not lost.
                            if (queue[0] == null && !stop) {
                                queue.wait();
                            }
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            queue = null;
        }

        private void _doSearch(String value) {
            _fetchServerResults(value);
        }
    }

    private void _fetchServerResults(final String query) {
        // The search runs as a separate task, so the resolver thread does not wait for the server
        // before sleeping.
        AsyncUtils.execute(new Runnable() {
            public void run() {
                BookingBreakSearchableValue[] result;
                try {
                    result = tuiController.searchBookingBreakValues(bb, query, false);
                } catch (Exception e) {
                    Debug.e("Error getting booking break server values", e);
                    result = null;
                }

                // Only a non-empty result replaces the suggestions and the dropdown; otherwise
                // both keep their previous contents.
                if (result != null && result.length > 0) {
                    final BookingBreakSearchableValue[] _result = result;
                    ArrayList<String> values = new ArrayList<String>();
                    for (BookingBreakSearchableValue v : result) {
                        if (v != null) {
                            values.add(v.toString().toUpperCase(Locale.getDefault()));
                        }
                    }
                    synchronized (suggestionsLock) {
                        suggestions = values;
                    }
                    // The adapter is changed only on the UI thread.
                    tuiController.runOnUIThread(new Runnable() {
                        public void run() {
                            adapter.clear();
                            adapter.addAll(Arrays.asList(_result));
                        }
                    });
                }
            }
        });
    }

}
