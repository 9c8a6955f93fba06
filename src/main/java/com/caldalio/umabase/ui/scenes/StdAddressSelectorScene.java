/*
 * Lets the user pick a booking address from two lists and hands the chosen one, as a
 * BookingAddress, to an AddressSelectionListener. The static list holds the reverse-geocoded user
 * location, Foursquare venues, booking-server POIs and favorites, each fetched by its own
 * background task. Typing fills the dynamic list from favorites, a geocoder lookup and a POI
 * search. A delay thread waits for a pause in typing and puts the text into a one-slot queue,
 * which a resolver thread takes and searches. Both lists are changed under the scene's lock, and
 * array snapshots are posted to the adapter on the UI thread; close() stops both threads.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.caldalio.umabase.R;
import com.caldalio.umabase.geo.GeoCoderResult;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.geo.IFetchGeoCoderResultCoordsCallback;
import com.caldalio.umabase.managers.service.GeoCoderManager;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.geo.GeoPoint;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.AddressSelectionAdapter;
import com.caldalio.umabase.ui.util.AddressSelectionListener;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.comparators.ByTypeGeoCoderResultEntryComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The scene is its own listener for the search key, for text changes, for the clear button and for
 * row taps, so one object routes every user action.
 */
public class StdAddressSelectorScene extends Scene implements INavigateUpCapableScene, IBackCapableScene, OnEditorActionListener, TextWatcher, OnClickListener,
        OnItemClickListener {
    
    /**
     * Half-width of the search box in degrees around the reference point; for example, latitude
     * 40.00 gives a box from 39.94 to 40.06.
     */
    private static final double                             ADDRESS_SEARCH_MARGIN_DEGREES = .06d;
    
    /**
     * Autocomplete is allowed only once searchCount reaches this value, so with 1 it starts from
     * the second search that actually runs.
     */
    private static final int                                MIN_SEARCH_COUNT_BEFORE_USE_PLACES = 1;
    
    private ProgressBar                                     progress;
    
    // header
    private EditText                                        etSearch           = null;
    
    // list
    private volatile ArrayList<GeoCoderResultEntry>         staticResults      = null;
    /**
     * Together with staticResults, this list is only changed inside the synchronized update and
     * delete methods. Entries are replaced per type code (1 favorites, 3 POIs, 7 geocoder).
     */
    private volatile ArrayList<GeoCoderResultEntry>         dynamicResults     = null;
    
    /**
     * Holds the single reverse-geocoded "my location" entry; it is written by the background task
     * and also appended to the static list.
     */
    private GeoCoderResultEntry[]                           userLocationResults;
    
    public boolean  dynamicListHasUserLocation = false;
    
    private AddressSelectionAdapter                         adapter            = null;
    // handlers para consultas de direcciones
    private String[]                                        addressToProcess            = new String[1];
    /**
     * Incremented by the resolver thread after each lookup and read by it to decide on
     * autocomplete and lazy geocoder setup.
     */
    private volatile int                                    searchCount                 = 0;
    /**
     * The resolver task waits on the addressToProcess array, which is both the one-slot queue and
     * its monitor.
     */
    private AddressResolverTask                             addressResolverTask         = null;
    private Thread                                          addressResolverThread       = null;
    /**
     * Created on the UI thread when a tapped row needs its coordinates resolved, and dismissed and
     * nulled on the UI thread when the callback arrives.
     */
    private volatile ProgressDialog                         progressDialog              = null;
    /**
     * Time of the last counted edit; 0 means nothing is pending. The delay thread resets it to 0
     * once it queues a query.
     */
    private volatile long                                   lastEditionTS;
    private TypeSearchDelayTask                             typeSearchDelayTask         = null;
    private Thread                                          typeSearchDelayThread       = null;
    private String                                          title                       = null;
    /**
     * Never null after the constructor. Text equal to it is not treated as a new edit.
     */
    private String                                          initialSearchTerm           = null;
    private AddressSelectionListener                        listener                    = null;
    /**
     * When present, this location takes priority over the last known location for the search
     * bounds and the POI search.
     */
    private final Location                                  referenceLocation;
    
    // ------------------------------------------------------------------------
    public StdAddressSelectorScene(TakseeUIController tuiController, String sceneTitle, BookingAddress initialAddress, AddressSelectionListener listener, Location referenceLocation) {
        super(tuiController, R.layout.scn_std_addressselector, 0, R.drawable.minilogo, 1, 0, true);
        this.title = sceneTitle;
        this.listener = listener;
        this.referenceLocation = referenceLocation;
        
        // The clear button is handled in onClick, which empties the search field.
        findViewById(R.id.addresssel_imgbtn_clr).setOnClickListener(this);
        
        progress = (ProgressBar) findViewById(R.id.addresssel_progress);
        
        // inicializa el header
        etSearch = (EditText) findViewById(R.id.addresssel_et_search);
        // The initial text comes from the given address's description, with "" as the fallback, so
        // later equals() calls never see null.
        if (initialAddress != null) {
            initialSearchTerm = initialAddress.getDesc();
        }
        if (initialSearchTerm == null) {
            initialSearchTerm = "";
        }
        // The text is set before the TextWatcher is added below, so filling in the initial term
        // does not fire afterTextChanged and schedule a search.
        etSearch.setText(initialSearchTerm);
        // si hay texto previo seleccionamos todo.
        if (initialSearchTerm.length() > 0) etSearch.selectAll();
        // handle "enter" key
        etSearch.setOnEditorActionListener(this);
        // to do quick search
        etSearch.addTextChangedListener(this);
        
        // inicializa el servicio de consulta de direcciones
        addressResolverTask = new AddressResolverTask(addressToProcess);
        addressResolverThread = new Thread(addressResolverTask, "Address resolver (addressSel)");
        // The resolver thread starts right away and blocks on the queue until the first query is
        // added.
        addressResolverThread.start();
        
        // thread que procesa el tiempo que pasa entre ediciones.
        typeSearchDelayTask = new TypeSearchDelayTask();
        typeSearchDelayThread = new Thread(typeSearchDelayTask, "Search type delay (addressSel)");
        // The delay thread polls lastEditionTS until stopped.
        typeSearchDelayThread.start();
        
        // list
        staticResults = new ArrayList<GeoCoderResultEntry>(1);
        dynamicResults = new ArrayList<GeoCoderResultEntry>(1);
        // The adapter starts in static mode with an empty array; entries arrive later through
        // _updateStaticResults.
        adapter = new AddressSelectionAdapter(getContext(), staticResults.toArray(new GeoCoderResultEntry[staticResults.size()]), tuiController, this, true /* Initially using the static list */);
        ListView lv = (ListView) findViewById(R.id.addresssel_list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        
        // The last known location can be null; _fetchStaticResults then skips the location-based
        // sources.
        _fetchStaticResults(tuiController.getLastLocation());
    }
    
    // ------------------------------------------------------------------------
    private void _fetchStaticResults(final Location location) {
        /*
         * Static list:
         * - Favorite locations
         * - Current location
         * - Current location POIs (4sq)
         * - POIs (custom POI server)
         */
        if (location != null) {
            // These two sources need a real location. POIs can still fall back to the reference or
            // default map coordinates, and favorites need none.
            _fetchUserLocationResult(location);            
            _fetchFoursquareResults(location);
        }
        // A null query sends these results to the static list rather than the dynamic one.
        _fetchPOIResults(location, null);
        _fetchFavoritesResults(null);
    }
    
    // ------------------------------------------------------------------------
    private void _fetchFavoritesResults(final String query) {
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The query, which is null for the static list, is passed through to the
                // controller's favorite lookup.
                ArrayList<BookingAddress> addresses = tuiController.getFavoriteAddress(query);
                GeoCoderResultEntry[] r = null;
                
                // A null or empty favorites list leaves r as null.
                if (addresses != null && addresses.size() > 0) {
                    r = new GeoCoderResultEntry[addresses.size()];
                    for (int i = 0; i < r.length; i++) {
                        BookingAddress a = addresses.get(i);
                        
                        // Each favorite becomes an entry with type 1, titled by its alias. This
                        // type is what _onEntrySelected and _deleteEntry check to treat it as a
                        // favorite.
                        GeoCoderResultEntry e = new GeoCoderResultEntry();
                        e.setCoords(GeoPoint.buildFromDegrees(a.getLatitude(), a.getLongitude()));
                        e.setDescriptionForTaxi(a.getDesc());
                        e.setTitle(a.getAlias());
                        e.setSubtitle(a.getDesc());
                        // favorite
                        e.setType(1);
                        
                        r[i] = e;
                    }
                    
                }
                // For the static list an empty result is skipped. For a search, a null r is still
                // passed so old type-1 entries are cleared from the dynamic list.
                if (query == null) {
                    if (r != null && r.length > 0) _updateStaticResults(r);
                } else {
                    _updateDynamicResults(r, 1);
                }
            }
        });
    }
    
    /**
     * Callers pass a non-null location, since _fetchStaticResults calls this only inside its null
     * check.
     */
    private void _fetchFoursquareResults(final Location loc) {
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                GeoCoderResultEntry[] result = null;
                try {
                    // obtiene los resultados
                    GeoCoderResult results = null;
                    results = tuiController.searchFoursquareLocations(loc.getLatitude(), loc.getLongitude(), null);
                    // The result is converted to an array only when there are entries; otherwise
                    // it stays null.
                    if (results != null && results.getEntries() != null && results.getEntries().size() > 0) result = results.getEntries().toArray(new GeoCoderResultEntry[results.getEntries().size()]);
                } catch (Exception e) {
                    // Failures are logged and result stays null, so the static list is left
                    // unchanged.
                    Debug.e("Error getting 4sq POIs", e);
                }
                
                // transfiere los resultados al thread de ui
                if (result != null && result.length > 0) _updateStaticResults(result);
            }
        });
    }
    
    private void _fetchPOIResults(final Location loc, final String query) {
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                
                // Coordinates come first from referenceLocation, then from loc, then from the
                // default map coordinates in resources.
                double lat = 0d;
                double lon = 0d;
                if (referenceLocation != null) {
                    lat = referenceLocation.getLatitude();
                    lon = referenceLocation.getLongitude();
                }else 
                if (loc != null) {
                    lat = loc.getLatitude();
                    lon = loc.getLongitude();
                } else {
                    String sLat = getString(R.string.custom_defaultMapLat);
                    String sLon = getString(R.string.custom_defaultMapLon);
                    // If parsing fails, lat and lon stay 0, which the check below treats as no
                    // location. The task then returns without touching either list.
                    try {
                        lat = Double.parseDouble(sLat);
                        lon = Double.parseDouble(sLon);
                    } catch (Exception e) {}
                }
                
                // si no hay localización no lo obtenemos.
                if (lat == 0d && lon == 0d) return; 
                
                GeoCoderResultEntry[] r = null;
                
                try {
                    r = tuiController.searchBookingClientPOIs(lat, lon, query, false, 0L);
                } catch (Exception e) {
                    Debug.e("Error getting booking server POIs", e);
                }
                
                // A null query adds non-empty results to the static list. A search query replaces
                // the type-3 entries of the dynamic list, even when r is null.
                if (query == null) {
                    if (r != null && r.length > 0) _updateStaticResults(r);
                } else {
                    // booking server POIs
                    _updateDynamicResults(r, 3);
                }
            }
        });
    }
    
    private void _fetchUserLocationResult(final Location location) {
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                // A reverse lookup of the location; a null address means no "my location" entry is
                // added.
                String address  = tuiController.getGeoCoderManager().geoCoderInverseLookup(location.getLatitude(), location.getLongitude());
                
                if (address != null ){
                    GeoCoderResultEntry e = new GeoCoderResultEntry();
                    e.setCoords(GeoPoint.buildFromDegrees(location.getLatitude(), location.getLongitude()));
                    // my location
                    e.setType(0);
                    e.setDescriptionForTaxi(address);
                    e.setTitle(address);
                    // The entry gets type 0, which _getUsageTrackingAddressCategory reports as "My
                    // Location".
                    userLocationResults = new GeoCoderResultEntry[]{e};
                    _updateStaticResults(userLocationResults);
                }
            }
            
        });
    }
    
    // --------------------------------------------------------------------------
    
    
    protected synchronized void _updateStaticResults(GeoCoderResultEntry[] e) {
        // A null batch is ignored. Otherwise entries are appended, not replaced, so each source
        // adds its batch once.
        if (e == null) return;
        
        for (int i = 0; i < e.length; i++) {
            staticResults.add(e[i]);
        }
        
        // The list is sorted with the by-type comparator while the lock is held, so a concurrent
        // batch cannot interleave with the sort.
        Collections.sort(staticResults, new ByTypeGeoCoderResultEntryComparator());
        final GeoCoderResultEntry[] snapshot = staticResults.toArray(new GeoCoderResultEntry[staticResults.size()]);
        
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Any static batch switches the adapter back to static mode.
                adapter.setStaticList(true);
                // The adapter receives an array snapshot taken under the lock, not the live list
                // that background threads keep changing.
                adapter.setList(snapshot);
            }
        });
    }
    
    /**
     * Replaces only the entries of the given type. For example, if the list holds 3 favorites
     * (type 1) and 2 geocoder hits (type 7), a new type-7 batch of 4 leaves 3 + 4 = 7 entries,
     * sorted by type.
     */
    protected synchronized void _updateDynamicResults(GeoCoderResultEntry[] r, int type) {
        // remove only this results before add
        for (Iterator<GeoCoderResultEntry> itr = dynamicResults.iterator(); itr.hasNext();) {
            if (itr.next().getType() == type) {
                itr.remove();
            }
        }
        
        // With a null result the old entries of this type are still removed, and the adapter
        // refresh is posted as well.
        if (r != null) {
            for (int i = 0; i < r.length; i++) {
                dynamicResults.add(r[i]);
            }
            
            Collections.sort(dynamicResults, new ByTypeGeoCoderResultEntryComparator());
        }
        // The snapshot is taken while the lock is still held, so the UI thread never iterates the
        // live list.
        final GeoCoderResultEntry[] snapshot = dynamicResults.toArray(new GeoCoderResultEntry[dynamicResults.size()]);
            
            // muestra la nueva lista.
            tuiController.runOnUIThread(new Runnable() {
                
                @Override
                public void run() {
                    // If the field was cleared before this runs, the static list shown by
                    // afterTextChanged is left in place.
                    if (etSearch.getText().length() > 0) {
                        adapter.setStaticList(false);
                        adapter.setList(snapshot);
                    }
                }
            });
        
    }
    
    // ------------------------------------------------------------------------
    @Override
    public void onNavigateUp() {
        // Cancelling is tracked the same way for navigate-up and back.
        tuiController.trackUsageEvent("AddressSelection", "action", "Cancel");
        tuiController.backToPrevState();
    }
    
    @Override
    public boolean onBack() {
        tuiController.trackUsageEvent("AddressSelection", "action", "Cancel");
        tuiController.backToPrevState();
        // Returning true marks the back press as handled.
        return true;
    }
    
    @Override
    public String getSceneName() {
        return title;
    }
    
    // --------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addresssel_imgbtn_clr) {
            // Clearing the text fires afterTextChanged with empty text, which shows the static
            // list again.
            etSearch.setText("");
        }
    }
    
    // --------------------------------------------------------------------------
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean processed = false;
        // Only the IME search action is consumed; other actions return false and get their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            processed = true;
            _searchAddress();
        }
        return processed;
    }
    
    private void _searchAddress() {
        tuiController.hideSWKeyboard();
        String address = etSearch.getText().toString();
        // An empty field shows a toast. Otherwise the text is queued at once, without the typing
        // delay.
        if (ValidationUtils.isEmpty(address)) {
            tuiController.showToast(R.string.bookingmap_error_noPlaceQuery, true, 2);
        } else {
            _addQueryToQueue(address);
        }
    }
    
    /**
     * A null result or one with no entries becomes null, which still clears the old type-7 entries
     * from the dynamic list.
     */
    private void onGeoCoderResult(GeoCoderResult gcResult) {
        GeoCoderResultEntry[] result = null;
        
        if (gcResult != null) {
            ArrayList<GeoCoderResultEntry> entries = gcResult.getEntries();
            if (entries != null && entries.size() > 0) {
                result = entries.toArray(new GeoCoderResultEntry[entries.size()]);
            }
        }
        
        // google places
        _updateDynamicResults(result, 7);
    }
    
    // --------------------------------------------------------------------------
    /**
     * thread que procesa las solicitudes de consulta de direcciones.
     */
    public class AddressResolverTask implements Runnable {
        
        /**
         * Volatile, so the resolver thread sees the flag set by _stopAddressResolver.
         */
        private volatile boolean    stop    = false;
        /**
         * This is the scene's addressToProcess array: slot 0 holds the one pending query, and the
         * array is also the wait/notify monitor.
         */
        private String[]            queue   = null;
        private GeoCoderManager     gcm     = null;
        
        public AddressResolverTask(String[] queue) {
            this.queue = queue;
            gcm = tuiController.getGeoCoderManager();
        }
        
        public void stop() {
            stop = true;
        }
        
        @Override
        public void run() {
            // Each pass either handles one query or waits for the next one.
            while (!stop) {
                String addr = null;
                // The query is taken and the slot cleared under the lock. A newer query can
                // overwrite an older one not yet taken, so only the latest is searched.
                synchronized (queue) {
                    addr = queue[0];
                    if (addr != null) queue[0] = null;
                }
                
                if (addr != null) {
                    tuiController.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The progress bar is shown on the UI thread because this code runs on
                            // the resolver thread.
                            progress.setIndeterminate(true);
                            progress.setVisibility(View.VISIBLE);
                        }
                    });
                    try {
                        _doSearch(addr);
                        try {
                            // The one-second pause after each search lets queries typed during it
                            // collapse into the single latest one in the slot.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {}
                    } finally {
                        // Hidden in finally, so the bar goes away even if _doSearch throws.
                        tuiController.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.setIndeterminate(false);
                                progress.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                } else {
                    if (!stop) {
                        // si no hay nada que procesar espera una nueva consulta.
                        try {
                            synchronized (queue) {
                                // The slot is checked again under the lock before waiting, so a
                                // query queued after the take above is not missed. An interrupt
                                // from _stopAddressResolver ends the wait, and the loop then sees
                                // stop.
                                if (queue[0] == null) queue.wait();
                            }
                        } catch (InterruptedException e) {}
                    }
                }
            } // while (!stop)
            // References are dropped once the loop ends after stop().
            queue = null;
            gcm = null;
        }
        
        private void _doSearch(String address) {
            Location loc = tuiController.getLastLocation();
            // en primer lugar consulta los favoritos.
            _fetchFavoritesResults(address);
            
            /*
             * Autocomplete is only used for queries longer than 3 characters,
             * once at least one search has been done.
             */
            boolean useAutocomplete = false;
            // For example, "Av" (2 chars) never uses autocomplete. "Main St" uses it only when
            // searchCount is at least 1.
            if (!StringUtils.isEmpty(address) && address.length() > 3) {
                useAutocomplete = searchCount >= MIN_SEARCH_COUNT_BEFORE_USE_PLACES;
            }
            
            // useAutocomplete can only be true once searchCount is at least 1, so this runs
            // exactly on the first search.
            if (!useAutocomplete && searchCount == 0) {
                /*
                 * On the first search without auto-complete, prepare lazy Geocoder services.
                 */
                gcm.prepareLazyGeoCoders();
            }
            // Either bound is null when neither a reference nor a last location exists.
            GeoCoderResult r = gcm.geoCoderLookup(address, getBoundsSW(), getBoundsNE(), useAutocomplete);
            
            // The count goes up before the results are handled, so the next search sees the new
            // value.
            searchCount++;
            onGeoCoderResult(r);
            // The POI search for the same text runs asynchronously and replaces the type-3
            // entries.
            _fetchPOIResults(loc, address);
        }
        
    }
    
    // --------------------------------------------------------------------------
    /*
     * Search bounds.
     */
    public GeoPoint getBoundsSW() {
        // Uses the same location priority as getBoundsNE; for example, (40.00, -3.70) gives
        // (39.94, -3.76).
        Location loc = null;
        if (referenceLocation != null) {
            loc = referenceLocation;
        }else {
            loc = tuiController.getLastLocation();
        }
        return loc == null ? null : GeoPoint.buildFromDegrees(loc.getLatitude() - ADDRESS_SEARCH_MARGIN_DEGREES, loc.getLongitude() - ADDRESS_SEARCH_MARGIN_DEGREES);
    }
    
    public GeoPoint getBoundsNE() {
        Location loc = null;
        if (referenceLocation != null) {
            loc = referenceLocation;
        }else {
            loc = tuiController.getLastLocation();
        }
        // For example, (40.00, -3.70) gives (40.06, -3.64).
        return loc==null? null : GeoPoint.buildFromDegrees(loc.getLatitude() + ADDRESS_SEARCH_MARGIN_DEGREES, loc.getLongitude() + ADDRESS_SEARCH_MARGIN_DEGREES);
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    /**
     * Only non-empty text that differs from the initial term counts as an edit. Empty text, or
     * text retyped to match the initial term, brings back the static list.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // activamos el timer para evaluar el tipo.
        if (s.length() > 0 && !initialSearchTerm.equals(s.toString())) {
            lastEditionTS = System.currentTimeMillis();
        } else {
            // muestra la lista estatica.
            adapter.setStaticList(true);
            // Shows the static entries gathered so far.
            adapter.setList(staticResults.toArray(new GeoCoderResultEntry[staticResults.size()]));
        }
    }
    
    private void _addQueryToQueue(String query) {
        synchronized (addressToProcess) {
            // Overwrites any query still waiting, and notify wakes the resolver if it is blocked
            // on the array.
            addressToProcess[0] = query;
            addressToProcess.notify();
        }
    }
    
    /**
     * Turns a pause in typing into a search. For example, with the last edit at t=1000 ms the
     * query is queued on the first check after t=2200 ms.
     */
    public class TypeSearchDelayTask implements Runnable {
        private volatile boolean stop = false;
        
        public void stop() {
            stop = true;
        };
        
        @Override
        public void run() {
            while (!stop) {
                if (lastEditionTS > 0) {
                    // si pasaron 1.2 seg desde la ultima edicion, pide que se resuelva el address. 
                    if ((lastEditionTS + 1200) < System.currentTimeMillis()) {
                        String address = etSearch.getText().toString();
                        // The trimmed text must be longer than 2 characters. Otherwise the
                        // timestamp stays set and the text is checked again on the next pass.
                        if (address != null && address.trim().length() > 2) {
                            // envia la consulta de address a procesar a la cola.
                            _addQueryToQueue(address.trim());
                            // Cleared only after queuing, so each pause produces one query.
                            lastEditionTS = 0l;
                        }
                    }
                }
            }
        }
        
    }
    
    // ------------------------------------------------------------------------
    /**
     * Stops all threads.
     */
    private void _stopAddressResolver() {
        // Sets both stop flags and interrupts both threads; the interrupt wakes the resolver from
        // queue.wait().
        if (typeSearchDelayTask != null) {
            typeSearchDelayTask.stop();
            try {
                typeSearchDelayThread.interrupt();
            } catch (Exception e) {}
        }
        if (addressResolverTask != null) {
            addressResolverTask.stop();
            try {
                addressResolverThread.interrupt();
            } catch (Exception e) {}
        }
    }
    
    @Override
    public void close() {
        // Closing the scene ends both worker threads.
        _stopAddressResolver();
    }
    
    // ------------------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        // Rows are only acted on when both the item and the listener are non-null.
        final GeoCoderResultEntry item = adapter.getItem(position);
        tuiController.hideSWKeyboard();
        if (item != null && listener != null) {
            // Entries with coordinates are selected at once. Others need their coordsResolver to
            // fetch coordinates first.
            if (item.getCoords() != null) {
                _onEntrySelected(item);
            } else if (item.getCoordsResolver() != null) {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.common_searching));
                progressDialog.show();
                
                AsyncUtils.execute(new Runnable() {

                    @Override
                    public void run() {
                        // The fetch runs on a background thread, and its callback posts back to
                        // the UI thread.
                        item.getCoordsResolver().fetchCoords(item, new IFetchGeoCoderResultCoordsCallback() {
                            
                            @Override
                            public void onFetchGeoCoderResultCoords(final boolean ok, final GeoCoderResultEntry entry) {
                                tuiController.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog is dismissed and nulled on the UI thread
                                        // before any selection happens.
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        
                                        // Selection goes ahead only when the fetch reports success
                                        // and the tapped item now has coordinates; the callback's
                                        // entry is what gets passed on.
                                        if (ok && item.getCoords() != null) {
                                            _onEntrySelected(entry);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
        
    }
    
    private void _onEntrySelected(GeoCoderResultEntry item) {
        // The address uses the entry's taxi description and its coordinates in degrees;
        // getCoords() is non-null on every path that reaches here.
        BookingAddress address = new BookingAddress(item.getDescriptionForTaxiStr(), item.getCoords().getLatDegrees(), item.getCoords().getLonDegrees());
        
        // if selected from favorites, mark the address as favorite
        if (item.getType() == 1) {
            address.setFavorite(true);
        }
        address.setIdPoi(item.getIdPoi());
        
        // The entry type picks the tracking label through _getUsageTrackingAddressCategory.
        tuiController.trackUsageEvent("AddressSelection", "action", _getUsageTrackingAddressCategory(item.getType()));
        
        // The listener gets the address before the scene goes back to the previous state.
        listener.onAddressSelection(address);
        tuiController.backToPrevState();
    }
    
    // --------------------------------------------------------------------------
    
    /**
     * Removes an item from the list.
     * @param entry
     * @param isStatic
     */
    public synchronized void _deleteEntry(GeoCoderResultEntry entry, boolean isStatic) {
        
        // only favorites can be deleted
        if (entry.getType() == 1) {
            // Only type-1 entries are deleted. The stored favorite is removed by its title, and
            // other types are ignored.
            tuiController.trackUsageEvent("Favorite address - update");
            tuiController.removeFavoriteAddress(entry.getTitleStr());
            
            // The entry is removed from the list the caller says is on screen, and the adapter is
            // refreshed from that list.
            if (isStatic) {
                // elimina las direcciones
                _removeFavorite(staticResults, entry);
                // refresca la lista
                adapter.setList(staticResults.toArray(new GeoCoderResultEntry[staticResults.size()]));
            } else {
                _removeFavorite(dynamicResults, entry);
                adapter.setList(dynamicResults.toArray(new GeoCoderResultEntry[dynamicResults.size()]));
            }
            
        }
    }
    
    /**
     * Removes favorites from a list.
     * @param l
     * @param addr
     */
    private void _removeFavorite(ArrayList<GeoCoderResultEntry> l, GeoCoderResultEntry addr) {
        // A null or empty list is left alone. remove() drops the first entry equal to addr.
        if (l != null && l.size() > 0) {
            l.remove(addr);
        }
    }
    
    //---------------------------------------------------------------------------
    private String _getUsageTrackingAddressCategory(int addressType) {
        // Maps entry type codes to usage-tracking labels; any unlisted code reports "?".
        switch (addressType) {
        case 0:
            return "My Location";
        case 3:
            return "Points of interes";
        case 2:
            return "Contacts address";
        case 1:
            return "My favorite locations";
        case 4:
            return "Places nearby - provided by Foursquare";
        case 7:
            return "Google places";
        default:
            return "?";
        }
    }
}
