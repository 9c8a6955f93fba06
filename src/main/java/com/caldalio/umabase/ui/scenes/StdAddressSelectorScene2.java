/*
 * Implements an address picker in which the user types into a search box and picks one entry from
 * a list that merges favorites, booking-server POIs and geocoder results; the pick goes to a
 * listener before the scene returns to the previous state. The constructor starts two background
 * threads: one waits until typing pauses and puts the text in a one-slot queue, and the other
 * takes from that slot and runs the searches. While the box is empty or holds the initial term, a
 * static list is shown, loaded at start from the user's reverse-geocoded location, POIs and
 * favorites. Once a query runs, a dynamic list is shown in which each source replaces only entries
 * of its own type. Both lists are changed under the scene's monitor and copied to the adapter on
 * the UI thread, and close() is what stops both threads.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.geo.GeoCoderResult;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.geo.IFetchGeoCoderResultCoordsCallback;
import com.caldalio.umabase.managers.service.GeoCoderManager;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.geo.GeoPoint;
import com.caldalio.umabase.model.user.FavAddress;
import com.caldalio.umabase.servicecallbacks.user.AddFavAddressProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RemoveFavAddressProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.adapters.AddressSelectionAdapter2;
import com.caldalio.umabase.ui.util.AddressSelectionListener;
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.comparators.ByTypeGeoCoderResultEntryComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The scene is its own listener for the editor action, the text changes, the clear button and list
 * item clicks.
 */
public class StdAddressSelectorScene2 extends Scene implements INavigateUpCapableScene, IBackCapableScene,
		TextView.OnEditorActionListener, TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Consumer of the one-slot queue. Each pass takes and clears the slot under its lock, then
	 * either searches with the progress bar shown or waits on the array until _addQueryToQueue
	 * notifies it or _stopAddressResolver interrupts it. A query that arrives while a search runs
	 * overwrites any earlier pending one, so only the latest text is searched next.
	 */
	public class AddressResolverTask implements Runnable {
		/**
		 * Volatile because stop() is called from another thread than the loop that reads it.
		 */
		private volatile boolean stop = false;
		private String[] queue;
		private GeoCoderManager gcm;

		public AddressResolverTask(String[] queue) {
			this.queue = queue;
			gcm = tuiController.getGeoCoderManager();
		}

		public void stop() {
			this.stop = true;
		}

		public void run() {
			while (stop == false) {
				String address = null;
				synchronized (queue) {
					// Reading and clearing under the same lock the producer writes under means a
					// new query is either taken now or left in the slot for the next pass, never
					// lost.
					address = queue[0];
					if (address != null) {
						queue[0] = null;
					}
				}
				if (address != null) {
					tuiController.runOnUIThread(new Runnable() {
						public void run() {
							progress.setIndeterminate(true);
							progress.setVisibility(View.VISIBLE);
						}
					});
					try {
						_doSearch(address);
						try {
							// Holds this thread at least one second after each search before the
							// next query is taken; an interrupt here only ends the pause early.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					finally {
						// Hiding the bar in finally keeps it from staying visible when the search
						// throws.
						tuiController.runOnUIThread(new Runnable() {
							public void run() {
								progress.setIndeterminate(false);
								progress.setVisibility(View.INVISIBLE);
							}
						});
					}
				}
				else {
					// The loop re-checks the flag so a stop seen here skips the wait; the
					// interrupt from _stopAddressResolver ends a wait already in progress.
					if (!stop) {
						try {
							synchronized (queue) {
								queue.wait();
							}
						} catch (InterruptedException e) {
						}
					}
				}
			}
			queue = null;
			gcm = null;
		}

		/**
		 * Runs on the resolver thread. Favorites and POIs are handed to AsyncUtils and merge in
		 * later, but the geocoder lookup blocks here. Its result replaces the type 7 entries of
		 * the dynamic list, and searchCount rises by one per lookup.
		 */
		protected void _doSearch(String query) {
			if (ValidationUtils.isEmpty(query)) {
				query = null;
			}
			// Captured before the slow geocoder lookup and used for the POI fetch that ends the
			// search.
			Location lastLocation = tuiController.getLastLocation();
			_fetchFavoritesResults(query);
			_fetchRecentlyUsedAddressesResults(query);

			// Places are only asked for texts longer than 3 characters, counted as passed in:
			// "Main" qualifies, "Mai" does not.
			boolean usePlaces = StringUtils.isEmpty(query) ? false : query.length() > 3;
			// With the minimum at 1, the first lookup never uses Places. For example, "Main
			// Street" as the first search gives searchCount 0, so usePlaces is false; as the
			// second search it is true.
			if (usePlaces && searchCount < MIN_SEARCH_COUNT_BEFORE_USE_PLACES) {
				usePlaces = false;
			}

			// Because usePlaces is always false while searchCount is 0, this preparation runs on
			// the first search and on no other.
			if (!usePlaces) {
				if (searchCount == 0) {
					gcm.prepareLazyGeoCoders();
				}
			}

			GeoCoderResult result = gcm.geoCoderLookup(query, getBoundsSW(), getBoundsNE(), usePlaces);
			searchCount++;

			onGeoCoderResult(result);

			_fetchPOIResults(lastLocation, query, idPaymentAccount);

		}
	}

	/**
	 * Turns typing into searches. It polls until stopped, and once the last edit is more than 1200
	 * ms old it posts one check to the UI thread. For an edit at time 10000, the check is posted
	 * once the clock passes 11200. The check queues the trimmed text only when it is longer than 2
	 * characters and then resets lastEditionTS to 0, so each pause fires once. Shorter text leaves
	 * the timestamp set, so the check is posted again on later passes.
	 */
	private class TypeSearchDelayTask implements Runnable {
		private volatile boolean stop = false;
		/**
		 * Set while a posted check is pending, so the polling loop does not post a second one
		 * before the first runs.
		 */
		private volatile boolean running = false;

		public void stop() {
			this.stop = true;
		}

		public void run() {
			while (stop == false) {
				if (!running && (lastEditionTS > 0 && (lastEditionTS + 1200) < System.currentTimeMillis())) {
					running = true;
					tuiController.runOnUIThread(new Runnable() {
						public void run() {
							String query = etSearch.getText().toString();
							if (query.trim().length() > 2) {
								_addQueryToQueue(query.trim());
								lastEditionTS = 0;
							}
							running = false;
						}
					});
				}
			}
		}
	}

	/**
	 * Half-width of the search box around the reference point. For a latitude of 40.00, the box
	 * runs from 39.94 to 40.06, and longitude works the same way.
	 */
	private static final double ADDRESS_SEARCH_MARGIN_DEGREES = 0.06;

	/**
	 * Holds the single reverse-geocoded entry for the current location; it is assigned on a
	 * background thread.
	 */
	private GeoCoderResultEntry[] userLocationResults;
	private ProgressBar progress;
	private EditText etSearch;
	private String title;
	private TypeSearchDelayTask typeSearchDelayTask;
	private Thread typeSearchDelayThread;
	private AddressSelectionAdapter2 adapter;
	private AddressResolverTask addressResolverTask;
	/**
	 * One-slot queue between the delay task and the resolver, and also the monitor the resolver
	 * waits on.
	 */
	private String[] addressToProcess = new String[1];
	/**
	 * Never null once the constructor finishes; typing it back counts as clearing the search.
	 */
	private String initialSearchTerm;
	private AddressSelectionListener listener;
	/**
	 * Time of the last edit that should trigger a search; 0 means none is pending.
	 */
	private volatile long lastEditionTS;
	/**
	 * Both lists are changed only while holding the scene's monitor, since background fetches and
	 * the UI thread touch them.
	 */
	private volatile ArrayList<GeoCoderResultEntry> staticResults;
	private volatile ArrayList<GeoCoderResultEntry> dynamicResults;
	private LinearLayout panelPoweredByGoogle;
	private ImageView imgPoweredByGoogle;
	private Thread addressResolverThread;
	private volatile int searchCount = 0;
	private final boolean isDestination;
	/**
	 * Set after a favorite is added, or fails to be removed; checked when the search box empties.
	 */
	private volatile boolean staticListDirty;
	private final Location referenceLocation;
	private volatile ProgressDialog progressDialog;
	public boolean dynamicListHasUserLocation;
	private final long idPaymentAccount;

	/**
	 * Number of lookups that must have run before Places may be used; see _doSearch.
	 */
	private static final int MIN_SEARCH_COUNT_BEFORE_USE_PLACES = 1;

	public StdAddressSelectorScene2(TakseeUIController tuiController, String title, BookingAddress address,
			AddressSelectionListener listener, Location referenceLocation, boolean isDestination, long idPaymentAccount) {
		// The threads started below run until close() stops them.
		super(tuiController, R.layout.scn_std_addressselector2, 0, R.drawable.minilogo, 1, 0, true);
		this.title = title;
		this.listener = listener;
		this.referenceLocation = referenceLocation;
		this.isDestination = isDestination;
		this.idPaymentAccount = idPaymentAccount;

		findViewById(R.id.addresssel_imgbtn_clr).setOnClickListener(this);

		imgPoweredByGoogle = (ImageView) findViewById(R.id.addresssel_img_google);
		imgPoweredByGoogle.setVisibility(View.GONE);
		
		panelPoweredByGoogle = (LinearLayout) findViewById(R.id.addresssel_panel_google);

		progress = (ProgressBar) findViewById(R.id.addresssel_progress);

		etSearch = (EditText) findViewById(R.id.addresssel_et_search);
		if (address != null) {
			initialSearchTerm = address.getDesc();
		}
		if (initialSearchTerm == null) {
			initialSearchTerm = "";
		}
		// The text is set before the watcher is added at the next step, so the initial term is not
		// reported as an edit.
		etSearch.setText(initialSearchTerm);
		if (initialSearchTerm.length() > 0) {
			// Selecting it all lets the first keystroke replace the initial term.
			etSearch.selectAll();
		}
		etSearch.setOnEditorActionListener(this);
		etSearch.addTextChangedListener(this);

		addressResolverTask = new AddressResolverTask(addressToProcess);
		addressResolverThread = new Thread(addressResolverTask, "Address resolver (addressSel)");
		addressResolverThread.start();

		typeSearchDelayTask = new TypeSearchDelayTask();
		typeSearchDelayThread = new Thread(typeSearchDelayTask, "Search type delay (addressSel)");
		typeSearchDelayThread.start();

		staticResults = new ArrayList<GeoCoderResultEntry>(8);
		dynamicResults = new ArrayList<GeoCoderResultEntry>(1);
		// The adapter starts empty; entries arrive as the static fetches finish.
		adapter = new AddressSelectionAdapter2(getContext(), staticResults.toArray(new GeoCoderResultEntry[staticResults.size()]),
				tuiController, this, true);
		ListView list = (ListView) findViewById(R.id.addresssel_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		_fetchStaticResults(tuiController.getLastLocation());

	}

	/**
	 * Each source appends to the static list by itself when its fetch completes, so arrival order
	 * varies and the list is re-sorted after each append. The location entry is fetched only when
	 * a location is known.
	 */
	private void _fetchStaticResults(Location lastLocation) {
		if (lastLocation != null) {
			_fetchUserLocationResult(lastLocation);
		}
		_fetchPOIResults(lastLocation, null, idPaymentAccount);
		
		_fetchFavoritesResults(null);
		_fetchRecentlyUsedAddressesResults(null);

	}

	/**
	 * Each FavAddress becomes a type 1 entry whose title is the alias and whose subtitle and taxi
	 * description are the address. The entry keeps its FavAddress so the favorite can be removed
	 * later.
	 */
	private void _fetchFavoritesResults(final String query) {
		AsyncUtils.execute(new Runnable() {
			public void run() {
				FavAddress[] favAddresses = tuiController.getFavAddress(query);
				GeoCoderResultEntry[] entries = null;
				if (favAddresses != null && favAddresses.length > 0) {
					entries = new GeoCoderResultEntry[favAddresses.length];
					for (int i = 0; i < entries.length; i++) {
						FavAddress fa = favAddresses[i];
						GeoCoderResultEntry entry = new GeoCoderResultEntry();
						entry.setCoords(GeoPoint.buildFromDegrees(fa.getLat(), fa.getLon()));
						entry.setTitle(fa.getAlias());
						entry.setSubtitle(fa.getAddress());
						entry.setDescriptionForTaxi(fa.getAddress());
						entry.setType(1);
						entry.setFavAddress(fa);
						entries[i] = entry;
					}
				}
				// With no query, favorites go into the static list, and only when there are some.
				// With a query, they replace the type 1 entries of the dynamic list.
				if (query == null) {
					if (entries != null && entries.length > 0) {
						_updateStaticResults(entries);
					}
				}
				else {
					_updateDynamicResults(entries, 1);
				}
			}
		});
	}

	/**
	 * The POI search centers on the reference location, else the last location, else the default
	 * map coordinates from resources. If those do not parse, lat and lon stay 0 and nothing is
	 * fetched. A failed search is logged and treated as no results, so with a query it still
	 * clears the old type 6 entries.
	 */
	private void _fetchPOIResults(final Location lastLocation, final String query, final long idPaymentAccount) {
		AsyncUtils.execute(new Runnable() {
			public void run() {
				double lat = 0, lon = 0;
				if (referenceLocation != null) {
					lat = referenceLocation.getLatitude();
					lon = referenceLocation.getLongitude();
				}
				else if (lastLocation != null) {
					lat = lastLocation.getLatitude();
					lon = lastLocation.getLongitude();
				}
				else {
					String defaultLatStr = getString(R.string.custom_defaultMapLat);
					String defaultLonStr = getString(R.string.custom_defaultMapLon);
					try {
						lat = Double.parseDouble(defaultLatStr);
						lon = Double.parseDouble(defaultLonStr);
					} catch (Exception e) {
					}
				}
				// A position of exactly 0,0 is taken to mean that no center is known.
				if (lat != 0 || lon != 0) {
					GeoCoderResultEntry[] entries = null;					
					try {
						entries = tuiController.searchBookingClientPOIs(lat, lon, query, isDestination, idPaymentAccount);						
					} catch (Exception e) {
						Debug.e("Error getting booking server POIs", e);
					}
					if (query == null) {
						if (entries != null && entries.length > 0) {
							_updateStaticResults(entries);
						}
					}
					else {
						_updateDynamicResults(entries, 6);
					}
				}
			}
		});
	}

	private void _fetchRecentlyUsedAddressesResults(String query) {
		// TODO Implement _fetchRecentlyUsedAddressesResults(String query) !
	}

	/**
	 * Builds a type 0 entry from a reverse lookup of the location, using the description as title,
	 * subtitle and taxi text. If the lookup returns null, nothing is added.
	 */
	private void _fetchUserLocationResult(final Location lastLocation) {
		AsyncUtils.execute(new Runnable() {
			public void run() {
				GeoCoderManager geoCoderManager = tuiController.getGeoCoderManager();
				String desc = geoCoderManager.geoCoderInverseLookup(lastLocation.getLatitude(), lastLocation.getLongitude());
				if (desc != null) {
					GeoCoderResultEntry entry = new GeoCoderResultEntry();
					entry.setCoords(GeoPoint.buildFromDegrees(lastLocation.getLatitude(), lastLocation.getLongitude()));
					entry.setType(0);
					entry.setDescriptionForTaxi(desc);
					entry.setTitle(desc);
					entry.setSubtitle(desc);
					userLocationResults = new GeoCoderResultEntry[] { entry };
					_updateStaticResults(userLocationResults);
				}
			}
		});
	}

	/**
	 * Appends rather than replaces, so the caller must clear staticResults before a full refetch,
	 * as afterTextChanged does. With null entries nothing changes and no UI update is posted. The
	 * posted update switches the adapter to the static list whatever the box holds at that moment.
	 */
	protected synchronized void _updateStaticResults(final GeoCoderResultEntry[] entries) {
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				staticResults.add(entries[i]);
			}
			Collections.sort(staticResults, new ByTypeGeoCoderResultEntryComparator());
			tuiController.runOnUIThread(new Runnable() {
				public void run() {
					synchronized (StdAddressSelectorScene2.this) {
						adapter.setStaticList(true);
						adapter.setList(staticResults.toArray(new GeoCoderResultEntry[staticResults.size()]));
						_updatePoweredByGoogleStatus(staticResults);
					}
				}
			});
		}
	}

	/**
	 * Each source owns one type: 1 for favorites, 6 for POIs and 7 for geocoder results. A call
	 * replaces only entries of its own type. With null entries the old ones are still removed, and
	 * the list is shown without them.
	 */
	protected synchronized void _updateDynamicResults(final GeoCoderResultEntry[] entries, int type) {
		// The iterator's remove allows deleting entries while walking the list.
		Iterator<GeoCoderResultEntry> it = dynamicResults.iterator();
		while (it.hasNext()) {
			if (it.next().getType() == type) {
				it.remove();
			}
		}
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				dynamicResults.add(entries[i]);
			}
			Collections.sort(dynamicResults, new ByTypeGeoCoderResultEntryComparator());
		}
		// The text check runs when the posted update runs, not when it was posted, so results that
		// come back after the box is cleared are not shown.
		tuiController.runOnUIThread(new Runnable() {
			public void run() {
				// If there is no search term, the dynamic results can be dangling.
				if (etSearch.getText().length() > 0) {
					adapter.setStaticList(false);
					synchronized (StdAddressSelectorScene2.this) {
						adapter.setList(dynamicResults.toArray(new GeoCoderResultEntry[dynamicResults.size()]));
						_updatePoweredByGoogleStatus(dynamicResults);
					}
				}
			}
		});
	}
	
	/**
	 * The logo shows when at least one entry came from the Places API, and is hidden otherwise,
	 * including for an empty or null list.
	 */
	private void _updatePoweredByGoogleStatus(ArrayList<GeoCoderResultEntry> entries) {
		if (entries != null && entries.size() > 0) {
			if (_hasGooglePlacesResuls(entries)) {
				imgPoweredByGoogle.setVisibility(View.VISIBLE);
				panelPoweredByGoogle.setBackgroundColor(Color.TRANSPARENT);
				panelPoweredByGoogle.invalidate();
			}
			else {
				imgPoweredByGoogle.setVisibility(View.GONE);				
			}
		}
		else {
			imgPoweredByGoogle.setVisibility(View.GONE);										
		}
	}

	public void onNavigateUp() {
		tuiController.trackUsageEvent("AddressSelection", "action", "Cancel");
		tuiController.backToPrevState();
	}

	/**
	 * Does the same as navigate-up and returns true so the back press counts as handled; the
	 * listener is not called.
	 */
	public boolean onBack() {
		tuiController.trackUsageEvent("AddressSelection", "action", "Cancel");
		tuiController.backToPrevState();
		return true;
	}

	public String getSceneName() {
		return title;
	}

	/**
	 * Clearing the text fires afterTextChanged, which puts the static list back.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.addresssel_imgbtn_clr) {
			etSearch.setText("");
			etSearch.requestFocus();
			tuiController.showSWKeyboard(etSearch);
		}
	}

	/**
	 * Only the keyboard's search action is handled; returning false leaves other actions to
	 * default handling.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			handled = true;
			_searchAddress();
		}
		return handled;
	}

	/**
	 * Searches at once, without the typing delay. Unlike the delay path, the text is queued
	 * untrimmed.
	 */
	private void _searchAddress() {
		tuiController.hideSWKeyboard();
		String query = etSearch.getText().toString();
		if (ValidationUtils.isEmpty(query)) {
			tuiController.showToast(R.string.bookingmap_error_noPlaceQuery, true, 2);
		}
		else {
			_addQueryToQueue(query);
		}
	}

	/**
	 * A null result or empty entry list passes null, which still removes the old type 7 entries.
	 */
	private void onGeoCoderResult(GeoCoderResult geoCoderResult) {
		GeoCoderResultEntry[] entries = null;
		if (geoCoderResult != null) {
			ArrayList<GeoCoderResultEntry> list = geoCoderResult.getEntries();
			if (list != null && list.size() > 0) {
				entries = list.toArray(new GeoCoderResultEntry[list.size()]);
			}
		}
		_updateDynamicResults(entries, 7);
	}
	
	/**
	 * Stops scanning at the first entry that came from the Places API.
	 */
	private boolean _hasGooglePlacesResuls(ArrayList<GeoCoderResultEntry> entries) {
		boolean res = false;
		int i = 0;
		while (!res && i < entries.size()) {
			res = entries.get(i).isFromGooglePlacesAPI();
			i++;
		}
		return res;		
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		// Typing something other than the initial term arms the delay timer. Empty text, or text
		// equal to the initial term, shows the static list again. The static list is refetched
		// first if a favorite was added, or failed to be removed, since it was loaded.
		if (s.length() > 0 && !initialSearchTerm.equals(s.toString())) {
			// The delay task triggers the query 1.2 seconds after the user stops typing
			lastEditionTS = System.currentTimeMillis();
		}
		else {
			// Cleared first because _updateStaticResults appends, and the refetch would otherwise
			// duplicate entries.
			if (staticListDirty) {
				_setStaticListDirty(false);
				synchronized (this) {
					staticResults.clear();
				}
				_fetchStaticResults(tuiController.getLastLocation());
			}
			// The current static list is shown at once; refetched entries replace it as they
			// arrive.
			adapter.setStaticList(true);
			synchronized (this) {
				adapter.setList(staticResults.toArray(new GeoCoderResultEntry[staticResults.size()]));
			}
		}
	}

	/**
	 * Overwrites any query the resolver has not taken yet. The notify must happen while holding
	 * the array's lock, and it wakes the resolver if it is waiting.
	 */
	private void _addQueryToQueue(String query) {
		synchronized (addressToProcess) {
			addressToProcess[0] = query;
			addressToProcess.notify();
		}
	}

	/**
	 * Returns null when neither a reference nor a last location is known, and that null is passed
	 * on to the geocoder lookup.
	 */
	public GeoPoint getBoundsSW() {
		Location l = referenceLocation != null ? referenceLocation : tuiController.getLastLocation();
		return l == null ? null : GeoPoint.buildFromDegrees(l.getLatitude() - ADDRESS_SEARCH_MARGIN_DEGREES, l.getLongitude()
				- ADDRESS_SEARCH_MARGIN_DEGREES);
	}

	public GeoPoint getBoundsNE() {
		Location l = referenceLocation != null ? referenceLocation : tuiController.getLastLocation();
		return l == null ? null : GeoPoint.buildFromDegrees(l.getLatitude() + ADDRESS_SEARCH_MARGIN_DEGREES, l.getLongitude()
				+ ADDRESS_SEARCH_MARGIN_DEGREES);
	}

	/**
	 * Sets both stop flags, then interrupts the threads so the resolver leaves a wait or sleep and
	 * sees its flag.
	 */
	private void _stopAddressResolver() {
		if (typeSearchDelayTask != null) {
			typeSearchDelayTask.stop();
			try {
				typeSearchDelayThread.interrupt();
			} catch (Exception e) {
			}
		}
		if (addressResolverTask != null) {
			addressResolverTask.stop();
			try {
				addressResolverThread.interrupt();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The only place the two background threads are stopped.
	 */
	public void close() {
		_stopAddressResolver();
		tuiController.hideSWKeyboard();
	}

	/**
	 * Without a listener, a click does nothing. An entry with coordinates is selected at once. An
	 * entry with only a coords resolver shows a progress dialog while the coordinates are fetched.
	 * An entry with neither is ignored.
	 */
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final GeoCoderResultEntry item = adapter.getItem(position);
		tuiController.hideSWKeyboard();
		if (item != null) {
			if (listener != null) {
				if (item.getCoords() != null) {
					_onEntrySelected(item, position);
				}
				else if (item.getCoordsResolver() != null) {
					progressDialog = new ProgressDialog(getContext());
					progressDialog.setMessage(getString(R.string.common_searching));
					progressDialog.show();
					AsyncUtils.execute(new Runnable() {
						public void run() {
							item.getCoordsResolver().fetchCoords(item, new IFetchGeoCoderResultCoordsCallback() {

								public void onFetchGeoCoderResultCoords(final boolean ok, final GeoCoderResultEntry entry) {
									tuiController.runOnUIThread(new Runnable() {
										public void run() {
											if (progressDialog != null) {
												progressDialog.dismiss();
												progressDialog = null;
											}
											// The check reads the clicked item's coordinates,
											// while the selection uses the entry passed to the
											// callback.
											if (ok && item.getCoords() != null) {
												_onEntrySelected(entry, position);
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
	}

	/**
	 * Needs non-null coordinates. It builds the booking address from the taxi description and the
	 * coordinates, logs two usage events under the entry's type label and list position, then
	 * hands the address to the listener and goes back.
	 */
	private void _onEntrySelected(GeoCoderResultEntry entry, int position) {
		BookingAddress address = new BookingAddress(entry.getDescriptionForTaxiStr(), entry.getCoords().getLatDegrees(), entry
				.getCoords().getLonDegrees());
		address.setIdPoi(entry.getIdPoi());
		String usageTrackingCat = _getUsageTrackingAddressCategory(entry.getType());
		tuiController.trackUsageEvent("AddressSelection", "action", usageTrackingCat);
		tuiController.trackUsageEvent("AddressSelectionV2", "section", usageTrackingCat, "position",
				Integer.toString(position));
		listener.onAddressSelection(address);
		tuiController.backToPrevState();

	}

	/**
	 * Removes by equality; an empty or null list is left alone.
	 */
	private void _removeFavorite(ArrayList<GeoCoderResultEntry> entries, GeoCoderResultEntry favorite) {
		if (entries != null && entries.size() > 0) {
			entries.remove(favorite);
		}

	}

	/**
	 * A type 1 entry is removed from the shown list at once, after confirmation, and from the
	 * saved favorites only if it carries a FavAddress. Entries marked as favorites by
	 * _askForFavName get no FavAddress, so they are only taken out of the view. Any other type
	 * starts the add-favorite dialog.
	 */
	public void _switchFavStatus(final GeoCoderResultEntry entry, final boolean staticLst) {
		if (entry.getType() == 1) {
			tuiController.askForConfirmation(R.string.common_confirmationTitle, R.string.favaddresses_confirm_unfav,
					new Runnable() {
						public void run() {
							GeoCoderResultEntry favorite = entry;
							tuiController.trackUsageEvent("Favorite address - update");
							synchronized (StdAddressSelectorScene2.this) {
								if (staticLst) {
									_removeFavorite(staticResults, favorite);
									adapter.setList(staticResults.toArray(new GeoCoderResultEntry[staticResults.size()]));
								}
								else {
									_removeFavorite(dynamicResults, favorite);
									adapter.setList(dynamicResults.toArray(new GeoCoderResultEntry[dynamicResults.size()]));
								}
							}
							if (favorite.getFavAddress() != null) {
								AsyncUtils.execute(new Runnable() {
									public void run() {
										// Runs off the UI thread. A failed removal is told, and the next
										// clearing of the search box reloads the list with the favorite.
										tuiController.processRemoveFavAddress(new RemoveFavAddressProcessCallback() {

											public void onRemoveFavAddressOk() {
											}

											public void onRemoveFavAddressError(String message) {
												_setStaticListDirty(true);
												tuiController.showToastFromExternalThread(message, true, 3);
											}
										}, entry.getFavAddress());
									}
								});
							}
						}
					});
		}
		else {
			_askForFavName(entry, staticLst);
		}
	}

	/**
	 * The flag is volatile because it is set from callback threads and read on the UI thread.
	 */
	private void _setStaticListDirty(boolean staticListDirty) {
		this.staticListDirty = staticListDirty;

	}

	/**
	 * The dialog asks for an alias. Save refuses an empty alias or one that already exists, with a
	 * toast. Otherwise it builds a FavAddress from the entry's coordinates and description and
	 * adds it through AsyncUtils. The entry is shown as a favorite at once, and its previous type,
	 * title and Places flag are kept so a failed add can restore them.
	 */
	private void _askForFavName(final GeoCoderResultEntry entry, final boolean staticLst) {
		AlertDialog.Builder alertBuilder = DialogUtils.getAlertBuilder(getContext());
		View alias = tuiController.inflateView(R.layout.dlg_favaddress);

		final EditText etAlias = (EditText) alias.findViewById(R.id.favaddress_et_alias);
		final TextView txtDesc = (TextView) alias.findViewById(R.id.favaddress_txt_desc);
		TextView txtTitle = (TextView) alias.findViewById(R.id.favaddress_txt_title);

		txtDesc.setText(entry.getDescriptionForTaxiStr());

		alertBuilder.setView(alias);
		txtTitle.setText(R.string.bookingmap_add_favaddress);
		alertBuilder.setCancelable(false);
		alertBuilder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String aliasText = etAlias.getText().toString().trim();
				if (ValidationUtils.isEmpty(aliasText)) {
					tuiController.showToast(R.string.favaddress_error_noAlias, false, 3);
				}
				else {
					boolean exists = tuiController.existsFavAddress(aliasText, entry);
					if (exists) {
						tuiController.showToast(R.string.favaddress_error_aliasalreadyExists, false, 3);
					}
					else {
						final FavAddress fa = new FavAddress();
						fa.setLon(entry.getCoords().getLonDegrees());
						fa.setLat(entry.getCoords().getLatDegrees());
						fa.setAddress(entry.getDescriptionForTaxiStr());
						fa.setAlias(aliasText);
						// These are captured before the entry is changed below, for the error
						// callback to restore.
						final int prevType = entry.getType();
						final CharSequence prevTitle = entry.getTitle();
						final boolean prevFromGooglePlacesAPI = entry.isFromGooglePlacesAPI();
						AsyncUtils.execute(new Runnable() {
							public void run() {
								tuiController.processAddNewFavAddress(new AddFavAddressProcessCallback() {

									public void onFavAddedOK() {
										// Marking the list dirty makes the next clearing of the
										// search box reload the static list with the new favorite.
										_setStaticListDirty(true);
									}

									public void onFavAddError(String errorMessage) {
										// The entry was not saved, so it goes back to what it showed before.
										tuiController.runOnUIThread(new Runnable() {
											public void run() {
												entry.setType(prevType);
												entry.setTitle(prevTitle);
												entry.setFromGooglePlacesAPI(prevFromGooglePlacesAPI);
												adapter.notifyDataSetChanged();
											}
										});
										tuiController.showToastFromExternalThread(errorMessage, true, 3);
									}
								}, fa);

							}
						});
						tuiController.trackUsageEvent("Favorite address - update");
						// The entry is shown as a favorite at once, without waiting for the add to
						// finish; a failed add puts it back.
						entry.setType(1);
						entry.setTitle(aliasText);
						entry.setFromGooglePlacesAPI(false);
						dialog.dismiss();
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		alertBuilder.show();
	}

	/**
	 * Maps an entry type, 0 to 7, to its usage-tracking label; any other type gives "?".
	 */
	private String _getUsageTrackingAddressCategory(int entryType) {
		switch (entryType) {
		case 0:
			return "My Location";
		case 1:
			return "My favorite locations";
		case 2:
			return "Contacts address";
		case 3:
			return "Points of interes";
		case 4:
			return "Places nearby - provided by Foursquare";
		case 5:
			return "Recently used";
		case 6:
			return "Suggestion";
		case 7:
			return "Google places";
		default:
			return "?";
		}
	}
}
