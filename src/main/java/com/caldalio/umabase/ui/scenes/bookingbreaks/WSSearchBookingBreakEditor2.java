/*
 * A booking-break editor that shows a read-only field; tapping it opens a search dialog where
 * typed text goes through a one-slot queue to a background resolver thread. For each query, the
 * resolver hands a recently-used lookup and a server lookup to AsyncUtils.execute as two separate
 * tasks. Their results are merged into a type-sorted list in the dialog. With the search box
 * empty, the dialog shows static results, which are recently used values fetched once when it
 * opens. The result lists are guarded by the editor's own monitor and the query slot by its
 * array's monitor. Dismissing the dialog or calling close stops the resolver thread.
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
import android.view.ViewGroup;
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
 * The editor is its own listener for the clear button, the IME search action, text changes in the
 * search box and clicks on result rows.
 */
public class WSSearchBookingBreakEditor2 extends AbstractWSSearchBookingBreakEditor
        implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, AdapterView.OnItemClickListener {

    private final BookingBreak bb;
    private final TakseeUIController tuiController;
    private final Context ctx;

    private TextView nonEditableTextView;

    //  Selection dialog
    private Dialog dialog;
    private EditText etSearch;
    private BookingBreakSearchableValueSelectionAdapter adapter;
    private BookingBreakSearchableValue selectedItem;
    /**
     * Cleared while the search box text is set from code, so afterTextChanged does not queue that
     * text as a query.
     */
    private volatile boolean enableSearch;

    //  Results shown without query (static) and for the current query (dynamic)
    private ArrayList<BookingBreakSearchableValue> staticResults;
    /**
     * Holds entries from both sources, told apart by type (0 server, 1 recently used); each source
     * replaces only entries of its own type.
     */
    private ArrayList<BookingBreakSearchableValue> dynamicResults;

    //  Query background-resolver
    private QueryResolverTask queryResolverTask;
    private Thread queryResolverThread;
    /**
     * A single-slot queue shared with QueryResolverTask, which also uses the array as its
     * wait/notify monitor. A newer query overwrites one not yet taken: if "ab" then "abc" are
     * queued before the thread wakes, only "abc" is searched.
     */
    private String[] queriesToProcess = new String[1];


    /**
     * CONSTRUCTOR //
     */
    public WSSearchBookingBreakEditor2( TakseeUIController tuiController,
                                        final BookingBreak bb,
                                        ViewGroup parent ) {

        // _createPanel is static because no instance state may be used before the superclass
        // constructor runs.
        super(_createPanel(bb, tuiController, parent));

        this.tuiController = tuiController;
        this.bb = bb;
        this.ctx = tuiController.getContext();

        nonEditableTextView = (TextView) getView();
        // Each click on the read-only field builds a new dialog and starts a new resolver thread.
        nonEditableTextView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                _openSearchDialog();
            }
        });
    }


    /**
     * UI
     */
    //  Create the View for this BookingBreak
    private static View _createPanel( BookingBreak bb, TakseeUIController tuiController, ViewGroup locEditors ) {

        EditText et = (EditText) tuiController.inflateView(R.layout.item_bbreaks_text2, locEditors, true);
        // Non-focusable with TYPE_NULL input, so no keyboard appears and the field behaves like a
        // button; the ic_next drawable sits at its end.
        et.setFocusable(false);
        et.setInputType(InputType.TYPE_NULL);
        et.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_next, 0 );

        return et;
    }

    private void _openSearchDialog() {

        enableSearch = true;

        dialog = new Dialog( ctx, tuiController.getUICustomization().getDialogsThemeId() );
        dialog.setContentView( R.layout.dlg_searchbookingbreakvalue );
        dialog.setCancelable( true );
        // The dialog is cancelable, and a cancel also dismisses it, so back-press and selection
        // both end in stopping the resolver.
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog ) {
                _stopQueryResolver();
            }
        });
        TextView txtTitle = (TextView) dialog.findViewById( R.id.bbsearch_txt_title );
        txtTitle.setText( bb.getTitle() );

        dialog.findViewById( R.id.bbsearch_imgbtn_clr ).setOnClickListener( this );

        etSearch = (EditText) dialog.findViewById( R.id.bbsearch_et_search );
        etSearch.setOnEditorActionListener( this );
        etSearch.addTextChangedListener( this );

        //  Queries processor
        queryResolverTask = new QueryResolverTask( queriesToProcess );
        queryResolverThread = new Thread( queryResolverTask, "BBreak value resolver" );
        queryResolverThread.start();

        // The lists are recreated on every opening, so the adapter starts from an empty array and
        // each dialog begins without old results.
        staticResults = new ArrayList<>(1);
        dynamicResults = new ArrayList<>(1);

        adapter = new BookingBreakSearchableValueSelectionAdapter(
                ctx,
                staticResults.toArray(new BookingBreakSearchableValue[staticResults.size()]),
                WSSearchBookingBreakEditor2.this,
                true
        );

        ListView list = (ListView) dialog.findViewById( R.id.bbsearch_list );
        list.setAdapter( adapter );
        list.setOnItemClickListener( this );

        // The dialog is shown before the static fetch; results arrive later from a background task
        // and reach the adapter through runOnUIThread.
        dialog.show();
        _fetchStaticResults();
    }

    /**
     * Fetch values to be displayed always
     */
    private void _fetchStaticResults() {

        _fetchRecentlyUsedResults( null );
    }

    /**
     * Fetch recently used values, as static results when query is null
     */
    private void _fetchRecentlyUsedResults( final String query ) {

        // A null query fills the static list, and only when something was found. A non-null query
        // always goes to the dynamic list as type 1. A null array there still clears the earlier
        // type-1 entries.
        AsyncUtils.execute( new Runnable() {
            @Override
            public void run() {

                //  Recently used
                ArrayList<String> recentlyUsedResults = tuiController.getRecentlyUsedSearchableBBreaksValues(query, bb.getFilter());
                BookingBreakSearchableValue[] recentlyUsed = null;
                if (recentlyUsedResults != null && recentlyUsedResults.size() > 0) {
                    recentlyUsed = new BookingBreakSearchableValue[recentlyUsedResults.size()];
                    for (int i = 0; i < recentlyUsed.length; i++) {
                        String recentValue = recentlyUsedResults.get(i);
                        recentlyUsed[i] = new BookingBreakSearchableValue( recentValue, null);
                    }
                }

                if (query == null) {
                    if (recentlyUsed != null && recentlyUsed.length > 0) {
                        _updateStaticResults(recentlyUsed);
                    }
                }
                else {
                    //  Type 1: recently used values
                    _updateDynamicResults(recentlyUsed, 1);
                }
            }
        });
    }

    /**
     * Fetch values from the server, as static results when query is null
     */
    private void _fetchServerResults( final String query ) {

        AsyncUtils.execute( new Runnable() {
            @Override
            public void run() {

                BookingBreakSearchableValue[] serverResults;
                try {
                    // Any exception is logged and treated as no results, so for a query it clears
                    // the previous server entries (type 0).
                    serverResults = tuiController.searchBookingBreakValues( bb, query, false );

                } catch (Exception e) {
                    Debug.e("Error getting booking break server values",e);
                    serverResults = null;
                }

                if (query == null) {
                    if (serverResults != null && serverResults.length > 0) {
                        _updateStaticResults(serverResults);
                    }
                }
                else {
                    //  Type 0: values from server
                    _updateDynamicResults(serverResults, 0);
                }
            }
        });
    }

    /**
     * Runs on a background thread. It appends the values and re-sorts by type. The adapter is
     * replaced only if the search box is still empty, so late static results do not overwrite
     * query results on screen.
     */
    protected synchronized void _updateStaticResults( BookingBreakSearchableValue[] resolvedValues ) {

        if (resolvedValues != null) {
            //  Update static results
            for (int i = 0; i < resolvedValues.length; i++) {
                staticResults.add(resolvedValues[i]);
            }
            Collections.sort( staticResults, new ByTypeBookingBreakSearchableValueComparator() );

            tuiController.runOnUIThread( new Runnable() {
                @Override
                public void run() {
                    if (etSearch.getText().length() == 0) {
                        adapter.setStaticList( true );
                        // The list is copied under the editor's monitor because background tasks
                        // may be changing it at the same time.
                        synchronized (WSSearchBookingBreakEditor2.this) {
                            adapter.setList( staticResults.toArray(new BookingBreakSearchableValue[staticResults.size()]) );
                        }
                    }
                }
            });
        }
    }

    /**
     * Merges by type: every entry of the given type is removed, then the new ones are added and
     * sorted. Example: two server entries and one recent entry, plus three new recent values, give
     * two server entries and three recent ones. With null values the entries are removed but the
     * adapter is not refreshed.
     */
    protected synchronized void _updateDynamicResults( BookingBreakSearchableValue[] resolvedValues, int type ) {

        //  Drop previous results of this type
        Iterator<BookingBreakSearchableValue> it = dynamicResults.iterator();
        while( it.hasNext() ) {
            BookingBreakSearchableValue bbsv = it.next();
            if (bbsv.getType() == type) {
                it.remove();
            }
        }

        if (resolvedValues != null) {

            //  Update dynamic results
            for (int i = 0; i < resolvedValues.length; i++) {
                dynamicResults.add(resolvedValues[i]);
            }
            Collections.sort( dynamicResults, new ByTypeBookingBreakSearchableValueComparator() );

            tuiController.runOnUIThread( new Runnable() {
                @Override
                public void run() {
                    // The dynamic list is shown only while the search box has text.
                    if (etSearch.getText().length() > 0) {
                        //  Adapter will have the new value
                        adapter.setStaticList( false );
                        synchronized (WSSearchBookingBreakEditor2.this) {
                            adapter.setList( dynamicResults.toArray(new BookingBreakSearchableValue[dynamicResults.size()]) );
                        }
                    }
                }
            });
        }
    }

    @Override
    public String getSelectedValue() {

        // Null until a server result has been chosen; the key, not the label, is the editor's
        // value.
        return selectedItem==null? null : selectedItem.getKey();
    }

    @Override
    public void setError( String error ) {

        // Not implemented
    }

    @Override
    public String validateValue() {

        // Not implemented
        return null;
    }


    /***********************
     * VIEW LISTENERS      *
     ***********************/

    @Override
    public void onClick( View v ) {

        if (v.getId() == R.id.bbsearch_imgbtn_clr) {
            // Clearing the text fires afterTextChanged with empty text, which switches the adapter
            // back to the static list.
            etSearch.setText("");
        }
    }

    /***
     * Called when performing search
     */
    @Override
    public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

            _search();

            return true;
        }
        else {
            // Other IME actions return false so the default handling still happens.
            return false;
        }
    }

    private void _search() {

        tuiController.hideSWKeyboard();

        String query = etSearch.getText().toString();

        // Uses the same queue as typing, so the search key only re-queues the current text after
        // hiding the keyboard.
        if (!ValidationUtils.isEmpty(query)) {
            _addQueryToQueue(query);
        }
    }

    private void _addQueryToQueue( String query ) {

        // notify must be called while holding the array's monitor, and it wakes a resolver parked
        // in queue.wait().
        synchronized (queriesToProcess) {
            queriesToProcess[0] = query;
            queriesToProcess.notify();
        }
    }

    /**
     * TEXT-WATCHER METHODS //
     */
    @Override
    public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {
        // Not implemented
    }


    /***
     * Called while writing
     */
    @Override
    public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

        // Not implemented
    }

    @Override
    public void afterTextChanged( Editable editable ) {

        if (enableSearch) {
            if (editable.length() > 0) {
                _addQueryToQueue( editable.toString() );
            }
            else {
                // Empty text shows the static list at once and queues no query.
                adapter.setStaticList( true );
                synchronized (this) {
                    adapter.setList( staticResults.toArray(new BookingBreakSearchableValue[staticResults.size()]) );
                }
            }
        }
    }

    /**
     * LIST-LISTENER METHODS //
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

        // The item comes from whichever list the adapter currently shows, static or dynamic.
        final BookingBreakSearchableValue item = adapter.getItem( position );

        tuiController.hideSWKeyboard();

        //  Select item
        _selectItem( item );
    }

    /**
     * Select an item from the list, either by search or from list-adapter
     */
    private void _selectItem( final BookingBreakSearchableValue item ) {

        // Only server results become the selection. Any other entry, such as a recently used
        // label, is first resolved through a server search below.
        if (item.isResultFromServer()) {
            selectedItem = item;

            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            nonEditableTextView.setText( selectedItem.getLabel() );

            AsyncUtils.execute( new Runnable() {
                @Override
                public void run() {

                    // Reads selectedItem when the task runs and skips a null value. The label, not
                    // the key, is stored as recently used.
                    final BookingBreakSearchableValue value = selectedItem;
                    if (value != null) {
                        tuiController.addRecentlyUsedSearchableBBreaksValue( bb.getFilter(), value.getLabel() );
                    }
                }
            });
        }
        else {
            // Suppresses queueing so writing the label into the search box does not start a query.
            enableSearch = false;
            etSearch.setText( item.getLabel() );
            enableSearch = true;

            AsyncUtils.execute( new Runnable() {
                @Override
                public void run() {

                    //  Search the string
                    BookingBreakSearchableValue[] results;
                    try {
                        results = tuiController.searchBookingBreakValues( bb, item.getLabel(), false );
                    }
                    catch (Exception e) {
                        Debug.e("Error getting booking break server values",e);
                        results = null;
                    }

                    final BookingBreakSearchableValue[] finalResults = results;
                    tuiController.runOnUIThread( new Runnable() {
                        @Override
                        public void run() {

                            // With no match, the entry is removed from the shown list; only type-1
                            // entries are actually deleted. Clearing the text brings back the
                            // static list, and a toast is shown.
                            if (finalResults == null || finalResults.length == 0) {
                                //  No single value found -> Reset value
                                _deleteEntry( item, adapter.isStaticList() );
                                etSearch.setText( "" );
                                enableSearch = true;

                                tuiController.showToast( R.string.bbreaks_error_localWSValueNotFound, false, 2 );
                            }
                            else if (finalResults.length == 1 && finalResults[0].getKey() != null) {
                                //  Single value found -> Selected
                                _selectItem( finalResults[0] );
                            }
                            else {
                                //  Multiple values found -> Show
                                _deleteEntry( item, adapter.isStaticList() );
                                // enableSearch is already true here, so this setText also queues
                                // the label as a query through afterTextChanged.
                                etSearch.setText( item.getLabel() );
                                // Several results, or one without a key, replace the server
                                // entries in the dynamic list.
                                _updateDynamicResults( finalResults, 0 );
                                enableSearch = true;
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     *  Resolve search query
     */
    public class QueryResolverTask implements Runnable {

        /**
         * Volatile because the UI thread sets it and the resolver thread reads it.
         */
        private volatile boolean stop = false;
        private String[] queue;

        public QueryResolverTask( String[] queue ) {

            this.queue = queue;
        }

        /**
         * Only sets the flag. A thread blocked in wait or sleep notices it after
         * _stopQueryResolver interrupts it.
         */
        public void stop() {

            stop = true;
        }

        @Override
        public void run() {

            // The slot is taken and cleared under the lock, but the search runs outside it, so
            // queueing from the UI thread is not blocked.
            while (!stop) {
                String query = null;

                //  Check queries queue
                synchronized (queue) {
                    query = queue[0];
                    if (query != null) {
                        queue[0] = null;
                    }
                }

                if (query != null) {
                    _doSearch( query );

                    // After each search the thread sleeps 1400 ms. Queries arriving meanwhile
                    // overwrite each other, so at most one search runs per 1.4 s, with the latest
                    // text. An interrupt ends the sleep early and the loop re-checks stop.
                    try {
                        //  Wait 1.4 seconds
                        Thread.sleep( 1400 );
                    } catch (InterruptedException e) {
                    }
                }
                else if (!stop) {
                    //  No queries -> Wait till next one comes
                    try {
                        synchronized (queue) {
                            // Re-checked under the lock so a notify between the unlocked check and
                            // wait() is not missed.
                            if (queue[0] == null && !stop) {
                                queue.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }

            //  End queries resolver
            queue = null;
        }

        /**
         * Both fetches return right after handing their work to AsyncUtils, so the pause starts
         * before the results arrive.
         */
        private void _doSearch( String query ) {

            //  Recently used values
            _fetchRecentlyUsedResults( query );

            //  Values from server
            _fetchServerResults( query );
        }
    }

    /**
     * Remove a recently used value
     */
    @Override
    public void _deleteEntry( BookingBreakSearchableValue entry, boolean staticList ) {

        //  Type 1: recently used values
        if (entry.getType() == 1) {

            //  Delete from manager
            tuiController.removeRecentlyUsedSearchableBBreaksValue(
                    bb.getFilter(),
                    entry.getLabel()
            );

            //  Delete from list
            synchronized (this) {
                // The flag chooses which list to edit and push to the adapter. The adapter is
                // refreshed here without switching between static and dynamic mode.
                if (staticList) {
                    //  Delete in static results
                    _removeRecentValue( staticResults, entry );
                    adapter.setList( staticResults.toArray(new BookingBreakSearchableValue[staticResults.size()]) );
                }
                else {
                    //  Delete in dynamic results
                    _removeRecentValue( dynamicResults, entry );
                    adapter.setList( dynamicResults.toArray(new BookingBreakSearchableValue[dynamicResults.size()]) );
                }
            }
        }
    }

    private void _removeRecentValue( ArrayList<BookingBreakSearchableValue> entries, BookingBreakSearchableValue entry ) {

        if (entries != null && entries.size() > 0) {
            // Removes the first element equal to the entry, as judged by
            // BookingBreakSearchableValue's equals.
            entries.remove( entry );
        }
    }

    private void _stopQueryResolver() {

        if (queryResolverTask != null) {
            queryResolverTask.stop();

            try {
                // The interrupt wakes the thread from wait or sleep so it sees the stop flag. The
                // thread is created together with the task, so it is set whenever the task is.
                queryResolverThread.interrupt();
            }
            catch (Exception e) {}
        }
    }

    /**
     * CLOSE EDITOR //
     */
    @Override
    public void close() {

        // Stop query resolver thread
        _stopQueryResolver();
    }
}
