/*
 * Stores the app's local state in Android SharedPreferences, one private preferences file per kind
 * of data: user, password and API token in a wrapped protected file, then booking lists, favourite
 * addresses, a first-use flag, pending text messages and booking-break values. init must run
 * first, since it opens every file and caches the first-use flag; every other method uses only the
 * preferences opened there. Object lists go through JSONUtils as JSON strings, while pending
 * messages and per-key booking-break lists go through StringUtils' array encoding. Whole-list
 * saves clear their file first, so each save replaces what was stored.
 */
package com.caldalio.umabase.managers.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.msg.PendingToReadTextMessage;
import com.caldalio.umabase.model.parking.ParkingBooking;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.JSONUtils;
import com.caldalio.umabase.util.ObfuscatedPreferences;
import com.caldalio.umabase.util.Obfuscator;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PersistenceManager {

    private static final String PROTECTED_PREFS = "protected";
    private static final String KEY_USER = "user";
    private static final String KEY_USERPASS = "usrp";
    private static final String KEY_USERTOKEN = "usrt";

    private static final String LASTBOOKINGS_PREFS = "bookings";
    /**
     * The active, parking and historic booking files reuse this key too; each is a separate
     * preferences file, so the values never collide.
     */
    private static final String KEY_BOOKINGS_LASTBOOKINGS = "bookings";

    private static final String ACTIVEBOOKINGS_PREFS = "activebookings";

    private static final String ACTIVEPARKINGBOOKINGS_PREFS = "activeparkbookings";

    private static final String HISTORICBOOKINGS_PREFS = "histbookings";

    private static final String FAVADDRESSES_PREFS = "favaddresses";
    private static final String KEY_FAVADDRESSES_LIST = "list";

    private static final String FLAGS_PREFS = "flags";
    private static final String KEY_FLAG_FIRSTAPPUSE = "firstAppUse";

    private static final String PEND2READMSG_PREFS = "pendReadMsg";
    private static final String KEY_PRM_MSGS = "msgs";

    private static final String BBREAKS_PREFS = "bbreaks";
    /**
     * Key of the shared set of last booking-break values; every other key in the bbreaks file
     * holds a per-key encoded list (see loadRecentlyUsedSearchableBBreaksValues).
     */
    private static final String KEY_BB_LASTVALUES = "lv";

    private ControllerService controllerService;

    /**
     * Set once in init and null before it; volatile so other threads calling the load and save
     * methods see the instances opened there.
     */
    private volatile SharedPreferences lastBookingsPrefs;
    private volatile SharedPreferences activeBookingsPrefs;
    private volatile SharedPreferences activeParkingBookingsPrefs;
    private volatile SharedPreferences historicBookingsPrefs;
    private volatile SharedPreferences favAddresses;

    private volatile SharedPreferences flagsPrefs;
    private volatile SharedPreferences bbreaksPrefs;

    // App's flags
    private boolean isFirstAppUse;
    private volatile SharedPreferences pendingToReadTxtMessagesPrefs;


    private volatile ObfuscatedPreferences protectedUserPreferences;

    /**
     * Must be called before any other instance method, since every preferences field stays null
     * until here.
     */
    public void init(ControllerService service) {
        this.controllerService = service;

        SharedPreferences protectedPreferences = service.getSharedPreferences(PROTECTED_PREFS,
                Context.MODE_PRIVATE);
        protectedUserPreferences = new ObfuscatedPreferences(protectedPreferences, Obfuscator.getDefaultInstance(controllerService));

        lastBookingsPrefs = service.getSharedPreferences(LASTBOOKINGS_PREFS, Context.MODE_PRIVATE);
        activeBookingsPrefs = service.getSharedPreferences(ACTIVEBOOKINGS_PREFS, Context.MODE_PRIVATE);
        activeParkingBookingsPrefs = service.getSharedPreferences(ACTIVEPARKINGBOOKINGS_PREFS, Context.MODE_PRIVATE);
        historicBookingsPrefs = service.getSharedPreferences(HISTORICBOOKINGS_PREFS, Context.MODE_PRIVATE);

        favAddresses = service.getSharedPreferences(FAVADDRESSES_PREFS, Context.MODE_PRIVATE);

        // General app's flags
        flagsPrefs = service.getSharedPreferences(FLAGS_PREFS, Context.MODE_PRIVATE);
        pendingToReadTxtMessagesPrefs = service.getSharedPreferences(PEND2READMSG_PREFS, Context.MODE_PRIVATE);

        // Booking Breaks prefs
        bbreaksPrefs = service.getSharedPreferences(BBREAKS_PREFS, Context.MODE_PRIVATE);

        // Defaults to true when never stored; setFirstAppUse keeps this cached copy and the stored
        // value in step.
        isFirstAppUse = flagsPrefs.getBoolean(KEY_FLAG_FIRSTAPPUSE, true);
    }



    /**
     * Static, so it can be used without an initialised instance; returns the app's internal cache
     * directory.
     */
    public static File getCacheDirectory(Context context) {

        File appCacheDir = context.getCacheDir();
        return appCacheDir;
    }



    /**
     * Returns null when no user was ever saved or after deleteCurrentUserInfo; errors from
     * JSONUtils.readBean are not caught here but passed to the caller.
     */
    public User loadCurrentUser() throws Throwable {

        String userJSON = protectedUserPreferences.getString(KEY_USER, null);

        User usr = userJSON != null ? JSONUtils.readBean(userJSON, User.class) : null;

        return usr;
    }

    /**
     * Serializes the user to UTF-8 JSON under the user key. If serialization fails the error is
     * only logged and the commit carries no change, so the previously stored user stays in place.
     */
    public void saveCurrentUser(User usr) {

        SharedPreferences.Editor editor = protectedUserPreferences.edit();

        try {
            byte[] userBytes = JSONUtils.writeBean(usr);
            String userJSON = new String(userBytes, "utf-8");
            editor.putString(KEY_USER, userJSON);
        } catch (Exception e) {
            Debug.e("PersistenceManager.saveCurrentUser: ", e);
        }

        editor.commit();
    }

    public String loadCurrentUserPass() {
        String pass = protectedUserPreferences.getString(KEY_USERPASS, null);
        return pass;
    }

    public void saveCurrentUserPass(String pass) {
        SharedPreferences.Editor editor = protectedUserPreferences.edit();
        editor.putString(KEY_USERPASS, pass);
        editor.commit();
    }

    /**
     * Clears the whole protected file, which removes the user, the password and the API token
     * together.
     */
    public void deleteCurrentUserInfo() {
        SharedPreferences.Editor editor = protectedUserPreferences.edit();
        editor.clear();
        editor.commit();
    }



    /**
     * clear() runs before the write, so a null list leaves the file empty and loadLastBookings
     * then returns an empty list; otherwise the bookings are stored as one JSON array.
     */
    public void saveLastBookings(ArrayList<Booking> bookings) throws Exception {

        SharedPreferences.Editor editor = lastBookingsPrefs.edit().clear();

        if (bookings != null) {
            byte [] bookingsBytes = JSONUtils.writeBean(bookings.toArray(new Booking[bookings.size()]));
            String bookingsJSON = new String(bookingsBytes, "utf-8");
            editor.putString(KEY_BOOKINGS_LASTBOOKINGS, bookingsJSON);
        }
        editor.commit();
    }


    /**
     * Same replace-on-save scheme as saveLastBookings, applied to the active-bookings file.
     */
    public void saveActiveBookings(ArrayList<Booking> bookings) throws Exception {
        SharedPreferences.Editor editor = activeBookingsPrefs.edit().clear();
        if (bookings != null) {
            byte [] bookingsBytes = JSONUtils.writeBean(bookings.toArray(new Booking[bookings.size()]));
            String bookingsJSON = new String(bookingsBytes, "utf-8");
            editor.putString(KEY_BOOKINGS_LASTBOOKINGS, bookingsJSON);
        }
        editor.commit();
    }


    /**
     * Same scheme for parking bookings, serialized as a ParkingBooking array so
     * _loadParkingBookingsFromPrefs can read it back.
     */
    public void saveActiveParkingBookings(ArrayList<ParkingBooking> bookings) throws Exception {
        SharedPreferences.Editor editor = activeParkingBookingsPrefs.edit().clear();
        if (bookings != null) {
            byte [] bookingsBytes = JSONUtils.writeBean(bookings.toArray(new ParkingBooking[bookings.size()]));
            String bookingsJSON = new String(bookingsBytes, "utf-8");
            editor.putString(KEY_BOOKINGS_LASTBOOKINGS, bookingsJSON);
        }
        editor.commit();
    }


    /**
     * Same scheme for the historic-bookings file.
     */
    public void saveHistoricBookings(ArrayList<Booking> bookings) throws Exception {
        SharedPreferences.Editor editor = historicBookingsPrefs.edit().clear();
        if (bookings != null) {
            byte [] bookingsBytes = JSONUtils.writeBean(bookings.toArray(new Booking[bookings.size()]));
            String bookingsJSON = new String(bookingsBytes, "utf-8");
            editor.putString(KEY_BOOKINGS_LASTBOOKINGS, bookingsJSON);
        }
        editor.commit();
    }



    public ArrayList<Booking> loadLastBookings() throws Throwable {
        return this._loadBookingsFromPrefs(lastBookingsPrefs);
    }

    public ArrayList<Booking> loadActiveBookings() throws Throwable {
        return this._loadBookingsFromPrefs(activeBookingsPrefs);
    }

    public ArrayList<ParkingBooking> loadActiveParkingBookings() throws Throwable {
        return this._loadParkingBookingsFromPrefs(activeParkingBookingsPrefs);
    }


    public ArrayList<Booking> loadHistoricBookings() throws Throwable {
        ArrayList<Booking> bookings = this._loadBookingsFromPrefs(historicBookingsPrefs);
        return bookings;
    }

    /**
     * Shared reader for the three Booking files. It never returns null: a missing key, a null
     * result from JSONUtils.readBookingsList or an empty array all give an empty list; otherwise
     * the elements are copied in stored order.
     */
    private ArrayList<Booking> _loadBookingsFromPrefs(SharedPreferences prefs) throws Throwable {

        String bookingsJSON = prefs.getString(KEY_BOOKINGS_LASTBOOKINGS, null);

        Booking[] bookings = null;

        // Starts at capacity 0; ensureCapacity grows it only when there are elements to copy.
        ArrayList<Booking> bookingsList = new ArrayList<Booking>(0);

        if (bookingsJSON != null) {
            bookings = JSONUtils.readBookingsList(bookingsJSON);
        }
        if (bookings != null) {
            if (bookings.length > 0) {
                bookingsList.ensureCapacity(bookings.length);
                for (int i = 0; i < bookings.length; i++) {
                    bookingsList.add(bookings[i]);
                }
            }
        }

        return bookingsList;
    }


    /**
     * Parking counterpart of _loadBookingsFromPrefs, decoding with readParkingBookingsList and
     * following the same empty-list rule.
     */
    private ArrayList<ParkingBooking> _loadParkingBookingsFromPrefs(SharedPreferences prefs) throws Throwable {

        String bookingsJSON = prefs.getString(KEY_BOOKINGS_LASTBOOKINGS, null);

        ParkingBooking[] bookings = null;

        ArrayList<ParkingBooking> bookingsList = new ArrayList<ParkingBooking>(0);

        if (bookingsJSON != null) {
            bookings = JSONUtils.readParkingBookingsList(bookingsJSON);
        }
        if (bookings != null) {
            if (bookings.length > 0) {
                bookingsList.ensureCapacity(bookings.length);
                for (int i = 0; i < bookings.length; i++) {
                    bookingsList.add(bookings[i]);
                }
            }
        }

        return bookingsList;

    }





    /**
     * Follows the booking loaders: missing, null or empty data gives an empty list, never null.
     */
    public ArrayList<BookingAddress> loadFavoriteAddresses() throws Throwable {

        String addressesJSON = favAddresses.getString(KEY_FAVADDRESSES_LIST, null);

        BookingAddress[] addresses = null;

        ArrayList<BookingAddress> addrList = new ArrayList<BookingAddress>(0);

        if (addressesJSON != null) {
            addresses = JSONUtils.readBookingAddressList(addressesJSON);
        }
        if (addresses != null) {
            if (addresses.length > 0) {
                addrList.ensureCapacity(addresses.length);
                for (int i = 0; i < addresses.length; i++) {
                    addrList.add(addresses[i]);
                }
            }
        }



        return addrList;
    }


    /**
     * The file is cleared first, so passing null removes all favourites.
     */
    public void saveFavoriteAddresses(ArrayList<BookingAddress> addrList) throws Exception {
        SharedPreferences.Editor editor = favAddresses.edit().clear();

        if (addrList != null) {
            byte [] addrBytes = JSONUtils.writeBean(addrList.toArray(new BookingAddress[addrList.size()]));
            String addrJSON = new String(addrBytes, "utf-8");
            editor.putString(KEY_FAVADDRESSES_LIST, addrJSON);
        }
        editor.commit();
    }





    public boolean isFirstAppUse() {
        return isFirstAppUse;
    }

    /**
     * Writes only when the value changes. The cached flag is updated before the commit, so if the
     * write throws, memory holds the new value while storage keeps the old one for the next init.
     */
    public void setFirstAppUse(boolean firstAppUse) {
        if (firstAppUse != this.isFirstAppUse) {
            this.isFirstAppUse = firstAppUse;
            try {
                flagsPrefs.edit().putBoolean(KEY_FLAG_FIRSTAPPUSE, firstAppUse).commit();
            } catch (Exception e) {
                Debug.e("Error saving app flags", e);
            }
        }
    }



    /**
     * Always returns a list; it is empty when nothing is stored or the preferences are not open.
     * Each entry is decoded on its own, and one that throws is logged and skipped. Example: three
     * stored entries with the second undecodable give a list of two.
     */
    public ArrayList<PendingToReadTextMessage> loadPendingToReadTextMessages() {
        ArrayList<PendingToReadTextMessage> ret = null;

        if (pendingToReadTxtMessagesPrefs != null) {
            String ms = pendingToReadTxtMessagesPrefs.getString(KEY_PRM_MSGS, null);

            if (ms != null) {
                String[] mss = StringUtils.decodeArray(ms);

                if (mss != null && mss.length > 0) {
                    PendingToReadTextMessage msg;
                    ret = new ArrayList<>(mss.length);
                    for (int i = 0; i < mss.length; i++) {
                        msg = null;
                        try {
                            msg = PendingToReadTextMessage.decode(mss[i]);
                        } catch (Exception e) {
                            Debug.e("PersistenceManager.loadPendingToReadTextMessages: " + e);
                        }
                        if (msg != null) {
                            ret.add(msg);
                        }
                    }
                }
            }
        }
        if (ret == null) {
            ret = new ArrayList<>(1);
        }

        return ret;
    }


    /**
     * Each message is encoded with encode() and the array is packed with StringUtils.encodeArray.
     * A null or empty list writes null, which SharedPreferences treats as removing the key, so the
     * next load returns an empty list.
     */
    public void savePendingToReadTextMessages(ArrayList<PendingToReadTextMessage> ms) {

        String pendingToReadTxtMessages = null;

        if (ms != null && ms.size() > 0) {

            String[] mss = new String[ms.size()];
            int count = 0;
            for (PendingToReadTextMessage m : ms) {
                if (m != null) {
                    mss[count++] = m.encode();
                }
            }
            pendingToReadTxtMessages = StringUtils.encodeArray(mss);
        }
        pendingToReadTxtMessagesPrefs.edit().putString(KEY_PRM_MSGS, pendingToReadTxtMessages).commit();
    }


    /**
     * Kept in the protected file next to the user and password, so deleteCurrentUserInfo removes
     * it as well.
     */
    public void saveCurrentUserAPIAuthToken(String userToken) {
        SharedPreferences.Editor editor = protectedUserPreferences.edit();
        editor.putString(KEY_USERTOKEN, userToken);
        editor.commit();
    }


    public String loadCurrentUserAPIAuthToken() {
        String usertoken = protectedUserPreferences.getString(KEY_USERTOKEN, null);
        return usertoken;
    }


    /**
     * Returns null rather than an empty list when no values are stored; the order follows the
     * set's iteration and is not fixed.
     */
    public ArrayList<String> getBookingBreaksLastValues() {
        ArrayList<String> ret = null;
        Set<String> vals = this.bbreaksPrefs.getStringSet(KEY_BB_LASTVALUES, null);
        if (vals != null && vals.size() > 0) {
            ret = new ArrayList<>(vals);
        }
        return ret;
    }



    /**
     * Merges values into the stored set, skipping those rejected by ValidationUtils.isNoEmpty;
     * duplicates collapse because it is a set. Example: stored {a, b} plus [b, c] gives {a, b, c},
     * the size goes from 2 to 3, and it is committed. Adding only values already present writes
     * nothing.
     */
    public void addToBookingBreakLastValues(ArrayList<String> values) {

        if (values != null && values.size() > 0) {

            Set<String> vals;

            vals = this.bbreaksPrefs.getStringSet(KEY_BB_LASTVALUES, null);
            if (vals == null) {
                vals = new HashSet<>(values.size());
            } else {
                // The set returned by the preferences must not be modified in place
                vals = new HashSet<>(vals);
            }

            // Size before merging; comparing against it skips the commit when nothing new was
            // added.
            int valCount = vals.size();

            for (String value : values) {
                if (ValidationUtils.isNoEmpty(value)) {
                    vals.add(value);
                }
            }

            if (vals.size() > valCount) {
                this.bbreaksPrefs.edit().putStringSet(KEY_BB_LASTVALUES, vals).commit();
            }
        }
    }



    /**
     * Every key other than the last-values key is read as a per-key list written by
     * saveRecentlyUsedSearchableBBreaksValues. Keys whose lists decode to null or empty are left
     * out, and the returned map is never null.
     */
    public HashMap<String, ArrayList<String>> loadRecentlyUsedSearchableBBreaksValues() {
        HashMap<String, ArrayList<String>> ret = new HashMap<>(2);

        Map<String, ?> prefMap = this.bbreaksPrefs.getAll();
        if (prefMap != null && prefMap.size() > 0) {
            ArrayList<String> vals;
            for (Map.Entry<String, ?> e : prefMap.entrySet()) {

                if (! e.getKey().equals(KEY_BB_LASTVALUES)) {

                    // The stored value is turned back into a string through toString, so these
                    // keys must hold strings in the encodeArray format.
                    vals = _decodeBBValueList(e.getValue());
                    if (vals != null && vals.size() > 0) {
                        if (e.getKey() != null) {
                            ret.put(e.getKey(), vals);
                        }
                    }

                }
            }
        }

        return ret;
    }


    /**
     * Returns null for a null input or for an array that decodes to null or empty; otherwise it
     * returns the strings in decoded order.
     */
    private ArrayList<String> _decodeBBValueList(Object serializedValuesList) {
        ArrayList<String> valuesList = null;
        String[] values;
        if (serializedValuesList != null) {
            values = StringUtils.decodeArray(serializedValuesList.toString());
            if (values != null && values.length > 0) {
                valuesList = new ArrayList<>(values.length);
                for (String v : values) {
                    valuesList.add(v);
                }
            }
        }
        return valuesList;
    }



    /**
     * Rewrites the bbreaks file from the map. clear() drops every per-key list not in the map,
     * while the last-values set read beforehand is put back so that data survives. Keys that are
     * null, or have null or empty lists, are not written. A null map leaves the file untouched.
     */
    public void saveRecentlyUsedSearchableBBreaksValues(HashMap<String, ArrayList<String>> valuesMap) {

        if (valuesMap != null) {

            Set<String> defaultValues = this.bbreaksPrefs.getStringSet(KEY_BB_LASTVALUES, null);

            SharedPreferences.Editor prefsEditor = this.bbreaksPrefs.edit();
            prefsEditor.clear();

            if (defaultValues != null) {
                prefsEditor.putStringSet(KEY_BB_LASTVALUES, defaultValues);
            }

            for (Map.Entry<String, ArrayList<String>> e : valuesMap.entrySet()) {

                if (e.getKey() != null && e.getValue() != null && e.getValue().size() > 0) {
                    String serializedValues = StringUtils.encodeArray(
                                    e.getValue().toArray(new String [e.getValue().size()]));
                    prefsEditor.putString(e.getKey(), serializedValues);
                }
            }

            // apply() writes to disk in the background, unlike the commit() used elsewhere in this
            // class; reads through the same preferences object see the change at once.
            prefsEditor.apply();

        }

    }



    /**
     * Empty; nothing is released here.
     */
    public void close() {
    }
}
