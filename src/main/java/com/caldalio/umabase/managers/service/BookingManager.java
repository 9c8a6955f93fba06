/*
 * Acts as a thin facade that forwards each booking, user, payment, favourite-address and parking
 * request to one IBookingClient and returns its answer or exception unchanged. init must be called
 * before any other method, because it creates the client, a TBookingClient, and initialises it
 * with the service; a call made before that dereferences a null field. Several methods take their
 * arguments in a different order from the client's, and reorder them when forwarding.
 */
package com.caldalio.umabase.managers.service;

import android.content.Context;
import android.location.Location;

import com.caldalio.umabase.booking.IBookingClient;
import com.caldalio.umabase.booking.impl.t.TBookingClient;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.parking.ParkingBooking;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.model.user.CreditCard;
import com.caldalio.umabase.model.user.FavAddress;
import com.caldalio.umabase.model.user.PaymentProfile;
import com.caldalio.umabase.model.user.ProfilePaymentMethod;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.model.util.AppAvailableVersions;
import com.caldalio.umabase.model.util.BookingBreakSearchableValue;
import com.caldalio.umabase.services.ControllerService;

import java.util.ArrayList;
import java.util.HashMap;

public class BookingManager {
    /**
     * Replaced by each init call; volatile so a thread that calls after init on another thread
     * sees the new client.
     */
    private volatile IBookingClient client;

    /**
     * The client is created and initialised before any request method can use it, so callers must
     * order init before all others.
     */
    public void init(ControllerService service) {
        client = new TBookingClient();
        client.init(service);
    }

    /**
     * Closes the client but keeps the reference, so a later call reaches a closed client unless
     * init runs again.
     */
    public void close() {
        client.close();
    }

    /**
     * Client exceptions pass straight through, as they do for every method below.
     */
    public String[] requestUserCreation(User user, Context context) throws Exception {
        return client.requestUserCreation(user, context);
    }

    public String requestSendUserValidationCode(User user, Context context) throws Exception {
        return client.requestSendUserValidationCode(user, context);
    }
    public String processValidateUser(User user, Context context, String code) throws Exception {
        return client.processValidateUser(user, context, code);
    }
    public String processUserLogin(User user, Context context, int type, String loginName, String loginSecret, String loginDeviceId) throws Exception {
        return client.processUserLogin(user, context, type, loginName, loginSecret, loginDeviceId);
    }
    public String processRefreshUserData(User user, Context context) throws Exception {
        return client.processRefreshUserData(user, context);
    }

    public String processUserPasswordRecovery(Context context, String uid) throws Exception {
        return client.processUserPasswordRecovery(context, uid);
    }

    /**
     * Forwards the user's editable fields in the same order; palceId is passed as named.
     */
    public String processUpdateUserData(User user,Context context,String uid, String secret,String palceId, String picture, String cel, String email) throws Exception {
        return client.processUpdateUserData(user, context, uid, secret, palceId, picture, cel, email);
    }

    /**
     * This overload forwards the push registration id and auth token in the same order and returns
     * the client's boolean.
     */
    public boolean processUpdateUserData(Context context, User user, String pushRegId, String authToken) throws Exception {
        return client.processUpdateUserData(context, user, pushRegId, authToken);
    }

    public String processPreBooking(Booking booking, User user, Context context) throws Exception {
        return client.processPreBooking(booking, user, context);
    }

    public String processBooking(Booking booking, User user, Context context) throws Exception {
        return client.processBooking(booking, user, context);
    }

    public String processCancelBooking(Booking booking, User user, String cancelReason, Context context) throws Exception {
        return client.processCancelBooking(booking, user, cancelReason, context);
    }

    /**
     * Swaps user and context, since the client takes the context first.
     */
    public String processLinkAuthorization(User user, Context context, String referralCode) throws Exception {
        return client.processLinkAuthorization(context, user, referralCode);
    }

    /**
     * Coordinates, query, places flag and criteria pass through in the same order.
     */
    public GeoCoderResultEntry[] searchPOIs(Context context, double latLng, double lonLng,
                                            String query, boolean isPlaces, long criteria) throws Exception{
        return client.searchPOIs(context, latLng, lonLng, query, isPlaces, criteria);
    }

    public String requestResendAuthCode(String loginName, Context context) throws Exception {
        return client.requestResendAuthCode(loginName, context);
    }

    /**
     * Reorders to user then context, the client's argument order.
     */
    public ArrayList<Booking> getLastBookings(Context context, User user, boolean forceRefresh) throws Exception {
        return client.getLastBookings(user, context, forceRefresh);
    }

    /**
     * Moves the context after bookingId and before the shared and refresh flags.
     */
    public Booking getBookingDetails(Context context, User user, Booking booking, long bookingId, boolean isShared, boolean forceRefresh) throws Exception {
        return client.getBookingDetails(user, booking, bookingId, context, isShared, forceRefresh);
    }

    public Location requestTaxiLocation(Booking booking, Context context) throws Exception {
        return client.requestTaxiLocation(booking, context);
    }

    public ArrayList<Booking> requestSharedCompatibleBookings(Booking booking, User user, Context context) throws Exception {
        return client.requestSharedCompatibleBookings(booking, user, context);
    }

    public BookingBreakSearchableValue[] searchBookingBreakValues(Context context,
                                                                  BookingBreak breakObj,
                                                                  String searchValue,
                                                                  boolean forceRefresh) throws  Exception {
        // Moves the context from first to last position.
        return client.searchBookingBreakValues(breakObj, searchValue, forceRefresh, context);
    }

    public AppAvailableVersions getAvailableAppVersions(Context context) throws Exception {
        return client.getAvailableAppVersions(context);
    }

    /**
     * Passes the card fields and the caller's card map through unchanged.
     */
    public String processAddCard(User user,Context context, String numberProfilePayment, int monthProfilePayment, int yearProfilePayment, int zipProfilePayment, String stringProfilePayment, PaymentProfile selectPay, HashMap<Long, CreditCard> cards) throws Exception{
        return client.processAddCard(user, context, numberProfilePayment, monthProfilePayment, yearProfilePayment, zipProfilePayment, stringProfilePayment, selectPay, cards);
    }

    public String processRemoveCard(User user, Context context, CreditCard card) throws Exception{
        return client.processRemoveCard(user, context, card);
    }

    public String processChangeUserPassword(ControllerService service, User currUser, String oldPass, String newPass) throws Exception{
        // Passes the service where the client expects it, after the user.
        return client.processChangeUserPassword(currUser, service, oldPass, newPass);
    }

    public String processRemoveFavAddress(User user, Context context, FavAddress item) throws Exception{
        return client.processRemoveFavAddress(user, context, item);
    }

    public String processAddFavAddress(User user, Context context, FavAddress favAddress) throws Exception{
        return client.processAddFavAddress(user, context, favAddress);
    }

    public String processEditPaymentProfile(User user, Context context, PaymentProfile paymentProfile, ProfilePaymentMethod profilePaymentMethod) throws Exception{
        return client.processEditPaymentProfile(user, context, paymentProfile, profilePaymentMethod);
    }

    public String processBookingEdition(Booking booking,User user, Context context) throws Exception{
        return client.processBookingEdition(booking, user, context);
    }

    /**
     * Moves the booking first; the caller's StringBuilder is passed on as given.
     */
    public String processGetBookingShareText(User user, Context context, Booking booking, StringBuilder builder) throws Exception{
        return client.processGetBookingShareText(booking, user, context, builder);
    }

    /**
     * Same reordering as the share-text call: booking, user, context, builder.
     */
    public String processPreCancelBooking(User user, Context context, Booking booking, StringBuilder builder) throws Exception{
        return client.processPreCancelBooking(booking, user, context, builder);
    }

    public ArrayList<ParkingBooking> getActiveParkingBookings(Context context, User user) throws Exception{
        // Swaps to user then context.
        return client.getActiveParkingBookings(user, context);
    }

    public String processRequestCallFromDriver(User user, Context context, Booking booking, StringBuilder builder) throws Exception{
        // Same reordering as the share-text call.
        return client.processRequestCallFromDriver(booking, user, context, builder);
    }

    public String processCancelParkingBooking(ParkingBooking booking, final String reason, Context cxt) throws Exception {
        // Swaps reason and context, since the client takes the context second.
        return client.processCancelParkingBooking(booking, cxt, reason);
    }
}
