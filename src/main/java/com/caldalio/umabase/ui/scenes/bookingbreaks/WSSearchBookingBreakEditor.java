/*
 * Lets the user pick a booking-break value in a dialog that opens when a read-only field is
 * tapped. While the dialog's search box is empty, it lists recently used values (the static list).
 * Typing or the IME search action puts the text in a one-slot queue read by a QueryResolverTask
 * thread. For each query, that thread fetches recently used matches (type 1) and server matches
 * (type 0) as separate background tasks, merges them into the dynamic list, and then pauses 1.4
 * seconds. Picking an item for which isResultFromServer() is true stores it, closes the dialog and
 * records it as recently used; any other item is first searched on the server by its label.
 * Dismissing the dialog or calling close() stops the resolver thread.
 */
package com.caldalio.umabase.ui.scenes.bookingbreaks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.model.util.BookingBreakSearchableValue;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.comparators.ByTypeBookingBreakSearchableValueComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * This class displays an empty EditText view. When clicked, it opens a modal dialog
 * with an input edittext and an empty ListView. The searcher widget is based on a
 * <link>ListView</link> to dispose a list of recently used values and the results
 * from the server search.
 */

public class WSSearchBookingBreakEditor extends AbstractWSSearchBookingBreakEditor implements
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, AdapterView.OnItemClickListener {
    private final BookingBreak bb;
    private final Context ctx;
    private EditText etSearch;
    private TextView nonEditableTextView;
    /**
     * Set only when an item with isResultFromServer() true is chosen; its key is the value
     * returned by getSelectedValue.
     */
    private BookingBreakSearchableValue selectedItem;
    private BookingBreakSearchableValueSelectionAdapter adapter;
    /**
     * Turned off while _selectItem writes a label into the search box, so that text is not queued
     * as a query.
     */
    private volatile boolean enableSearch;

    /**
     * Values shown while the search box is empty, filled once per dialog opening. It is guarded by
     * this object's monitor because background tasks and the UI thread both use it.
     */
    private ArrayList<BookingBreakSearchableValue> staticResults;
    /**
     * Merged type 0 and type 1 results for the current query, sorted by type; guarded by the same
     * monitor.
     */
    private ArrayList<BookingBreakSearchableValue> dynamicResults;

    private final TakseeUIController tuiController;
    private Dialog dialog;
    private QueryResolverTask queryResolverTask;
    private Thread queryResolverThread;

    /**
     * One-slot queue shared with the resolver; a newer query overwrites one not yet taken. The
     * array is also the wait/notify monitor.
     */
    private String[] queriesToProcess = new String[1];


    public WSSearchBookingBreakEditor(TakseeUIController tuiController, BookingBreak bb) {
        super(_createPanel(bb, tuiController.getContext()));
        this.tuiController = tuiController;
        this.bb = bb;
        ctx = tuiController.getContext();

        nonEditableTextView = (TextView) getView();
        nonEditableTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _openSearchDialog();

            }
        });
    }

    private static View _createPanel(BookingBreak bb, Context ctx) {
        EditText et = new EditText(ctx);
        // Not focusable and with TYPE_NULL input, so no keyboard appears and only the click
        // listener reacts.
        et.setFocusable(false);
        et.setInputType(InputType.TYPE_NULL);
        et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_search, 0);
        return et;
    }

    private void _openSearchDialog() {
        // Each opening builds a new dialog, a new resolver thread and fresh result lists.
        enableSearch = true;

        dialog = new Dialog(ctx, tuiController.getUICustomization().getDialogsThemeId());
        dialog.setContentView(R.layout.dlg_searchbookingbreakvalue);
        dialog.setCancelable(true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any dismissal, whether a cancel or a selection, stops this dialog's resolver
                // thread.
                _stopQueryResolver();
            }
        });


        ((TextView) dialog.findViewById(R.id.bbsearch_txt_title)).setText(bb.getTitle());

        dialog.findViewById(R.id.bbsearch_imgbtn_clr).setOnClickListener(this);
        etSearch = (EditText) dialog.findViewById(R.id.bbsearch_et_search);
        etSearch.setOnEditorActionListener(this);
        etSearch.addTextChangedListener(this);

        queryResolverTask = new QueryResolverTask(queriesToProcess);
        queryResolverThread = new Thread(queryResolverTask, "BBreak value resolver");
        queryResolverThread.start();

        staticResults = new ArrayList<BookingBreakSearchableValue>(1);
        dynamicResults = new ArrayList<BookingBreakSearchableValue>(1);

        // The adapter starts with an empty static list; recent values arrive asynchronously
        // through _fetchStaticResults.
        adapter = new BookingBreakSearchableValueSelectionAdapter(ctx,
                staticResults.toArray(new BookingBreakSearchableValue[staticResults.size()]), this, true);

        ListView list = (ListView) dialog.findViewById(R.id.bbsearch_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        dialog.show();

        _fetchStaticResults();
    }


    private void _fetchStaticResults() {
        _fetchRecentlyUsedResults(null);
    }

    /**
     * A null strict loads all recent values for the filter into the static list. A non-null strict
     * replaces the type 1 entries of the dynamic list.
     */
    private void _fetchRecentlyUsedResults(final String strict) {
        AsyncUtils.execute(new Runnable() {
            public void run() {
                ArrayList<String> recentlyUsedValues = tuiController.getRecentlyUsedSearchableBBreaksValues(strict, bb.getFilter());
                BookingBreakSearchableValue[] result = null;
                if (recentlyUsedValues != null && recentlyUsedValues.size() > 0) {
                    result = new BookingBreakSearchableValue[recentlyUsedValues.size()];
                    for (int i = 0; i < result.length; i++) {
                        String item = recentlyUsedValues.get(i);
                        result[i] = new BookingBreakSearchableValue(item, null);
                    }
                }

                // On the static path a null or empty result is ignored. On the dynamic path it
                // still goes to _updateDynamicResults, which drops old type 1 entries, but the
                // screen is refreshed only by a later non-null result.
                if (strict == null) {
                    if (result != null && result.length > 0) {
                        _updateStaticResults(result);
                    }
                } else {
                    // type 1: recently used values
                    _updateDynamicResults(result, 1);
                }
            }
        });
    }

    private void _fetchServerResults(final String strict) {
        AsyncUtils.execute(new Runnable() {
            public void run() {
                BookingBreakSearchableValue[] result;
                try {
                    result = tuiController.searchBookingBreakValues(bb, strict, false);
                } catch (Exception e) {
                    Debug.e("Error getting booking break server values", e);
                    result = null;
                }

                if (strict == null) {
                    if (result != null && result.length > 0) {
                        _updateStaticResults(result);
                    }
                } else {
                    // type 0: server results
                    _updateDynamicResults(result, 0);
                }
            }
        });
    }

    /**
     * Appends to the static list and re-sorts it. The list is shown only if the search box is
     * still empty, so late results do not hide dynamic results the user is already looking at.
     */
    protected synchronized void _updateStaticResults(BookingBreakSearchableValue[] result) {
        if (result != null) {
            for (int i = 0; i < result.length; i++) {
                staticResults.add(result[i]);
            }

            Collections.sort(staticResults, new ByTypeBookingBreakSearchableValueComparator());

            tuiController.runOnUIThread(new Runnable() {
                public void run() {
                    if (etSearch.getText().length() == 0) {
                        adapter.setStaticList(true);
                        // The lock is taken again on the UI thread because background tasks may
                        // change staticResults while it is being copied.
                        synchronized (WSSearchBookingBreakEditor.this) {
                            adapter.setList(staticResults.toArray(new BookingBreakSearchableValue[staticResults.size()]));
                        }
                    }
                }
            });
        }
    }


    /**
     * Replaces the entries of one type and keeps the other. Example: with 3 type 0 and 2 type 1
     * entries, a server result of 4 items removes the 3 type 0 entries and adds 4, giving 6
     * entries, then re-sorts.
     */
    protected synchronized void _updateDynamicResults(BookingBreakSearchableValue[] result, int type) {
        for (Iterator<BookingBreakSearchableValue> it = dynamicResults.iterator(); it.hasNext(); ) {
            BookingBreakSearchableValue item = (it.next());
            if (item.getType() == type) {
                it.remove();
            }
        }

        if (result != null) {
            for (int i = 0; i < result.length; i++) {
                dynamicResults.add(result[i]);
            }

            Collections.sort(dynamicResults, new ByTypeBookingBreakSearchableValueComparator());

            tuiController.runOnUIThread(new Runnable() {
                public void run() {
                    // Dynamic results are shown only while the search box has text.
                    if (etSearch.getText().length() > 0) {
                        adapter.setStaticList(false);
                        synchronized (WSSearchBookingBreakEditor.this) {
                            adapter.setList(dynamicResults.toArray(new BookingBreakSearchableValue[dynamicResults.size()]));
                        }
                    }
                }
            });
        }
    }

    public String getSelectedValue() {
        return selectedItem == null ? null : selectedItem.getKey();
    }

    public void setError(String msg) {

    }

    public String validateValue() {
        // Always returns null, so this editor never reports a validation error.
        return null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bbsearch_imgbtn_clr) {
            // Clearing the box fires afterTextChanged, which switches back to the static list.
            etSearch.setText("");
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        // Only the search action is consumed; other actions return false and keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            handled = true;
            _search();
        }
        return handled;
    }

    private void _search() {
        this.tuiController.hideSWKeyboard();
        String query = etSearch.getText().toString();
        // An empty query is not queued.
        if (!ValidationUtils.isEmpty(query)) {
            _addQueryToQueue(query);
        }
    }

    private void _addQueryToQueue(String query) {
        synchronized (queriesToProcess) {
            queriesToProcess[0] = query;
            queriesToProcess.notify();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every non-empty change is queued, so the search action mostly hides the keyboard and
        // re-queues the same text.
        if (enableSearch) {
            if (s.length() > 0) {
                _addQueryToQueue(s.toString());
            } else {
                // Empty text shows the static list at once, without a query.
                adapter.setStaticList(true);
                synchronized (this) {
                    adapter.setList(staticResults.toArray(new BookingBreakSearchableValue[staticResults.size()]));
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final BookingBreakSearchableValue item = adapter.getItem(i);
        tuiController.hideSWKeyboard();
        _selectItem(item);
    }

    private void _selectItem(final BookingBreakSearchableValue item) {
        if (item.isResultFromServer()) {
            selectedItem = item;

            if (dialog != null) {
                dialog.dismiss();
                // Cleared so a later selection does not dismiss the same dialog again.
                dialog = null;
            }

            nonEditableTextView.setText(selectedItem.getLabel());

            AsyncUtils.execute(new Runnable() {
                public void run() {
                    // Reads selectedItem when the task runs, not when it was created.
                    BookingBreakSearchableValue _item = selectedItem;
                    if (_item != null) {
                        tuiController.addRecentlyUsedSearchableBBreaksValue(bb.getFilter(), _item.getLabel());
                    }
                }
            });
        } else {
            // TextWatcher callbacks run inside setText, so turning the flag off around the call
            // keeps the label from being queued.
            enableSearch = false;
            etSearch.setText(item.getLabel());
            enableSearch = true;


            AsyncUtils.execute(new Runnable() {
                public void run() {
                    BookingBreakSearchableValue[] result;
                    try {
                        // Resolves the non-server item by searching the server with its label.
                        result = tuiController.searchBookingBreakValues(bb, item.getLabel(), false);
                    } catch (Exception e) {
                        Debug.e("Error getting booking break server values", e);
                        result = null;
                    }
                    final BookingBreakSearchableValue[] _result = result;
                    tuiController.runOnUIThread(new Runnable() {
                        public void run() {
                            if (_result != null && _result.length != 0) {
                                // Exactly one result with a non-null key is passed to _selectItem
                                // again.
                                if (_result.length == 1 && _result[0].getKey() != null) {
                                    _selectItem(_result[0]);
                                } else {
                                    //Either the single match has an empty key, or several items were matched
                                    _deleteEntry(item, adapter.isStaticList());
                                    etSearch.setText(item.getLabel());
                                    _updateDynamicResults(_result, 0);
                                    enableSearch = true;
                                }
                            } else {
                                // Nothing matched: the recent entry is removed, the box is cleared
                                // (which shows the static list), and a toast is shown.
                                _deleteEntry(item, adapter.isStaticList());
                                etSearch.setText("");
                                enableSearch = true;
                                tuiController.showToast(R.string.bbreaks_error_localWSValueNotFound, false, 2);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void _deleteEntry(BookingBreakSearchableValue item, boolean isStaticList) {
        // Only type 1 entries are deleted. The value is removed from the stored recent values and
        // from whichever list is on screen, and the adapter is then refreshed with that list.
        if (item.getType() == 1) {
            tuiController.removeRecentlyUsedSearchableBBreaksValue(bb.getFilter(), item.getLabel());
            synchronized (this) {
                if (isStaticList) {
                    _removeRecentValue(staticResults, item);
                    adapter.setList(staticResults.toArray(new BookingBreakSearchableValue[staticResults.size()]));
                } else {
                    _removeRecentValue(dynamicResults, item);
                    adapter.setList(dynamicResults.toArray(new BookingBreakSearchableValue[dynamicResults.size()]));
                }
            }
        }
    }

    private void _removeRecentValue(ArrayList<BookingBreakSearchableValue> values, BookingBreakSearchableValue item) {
        if (values != null && values.size() > 0) {
            // Removes the first element equal to item.
            values.remove(item);
        }
    }

    private void _stopQueryResolver() {
        if (queryResolverTask != null) {
            queryResolverTask.stop();
            try {
                // Interrupting wakes the thread from wait() or sleep(), so it sees the stop flag
                // at once.
                queryResolverThread.interrupt();
            } catch (Exception ignored) {

            }
        }
    }
    public void close() {
        _stopQueryResolver();
    }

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
            String strict;
            // Same loop as the one in the autocomplete editor: take and clear the slot, search,
            // sleep 1.4 s, or wait for a notify.
            while (!stop) {
                synchronized (queue) {
                    strict = queue[0];
                    if (strict != null) {
                        queue[0] = null;
                    }
                }
                if (strict != null) {
                    _doSearch(strict);
                    try {
                        Thread.sleep(1400);
                    } catch (InterruptedException ignored) {
                    }
                } else if (!stop) {
                    try {
                        synchronized (queue) {
                            // The slot is checked again under the lock so a notify sent since the
                            // last read is not missed.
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

        private void _doSearch(String strict) {
            // Both fetches run as separate tasks; each replaces only the entries of its own type
            // in the dynamic list.
            _fetchRecentlyUsedResults(strict);
            _fetchServerResults(strict);
        }
    }
}
