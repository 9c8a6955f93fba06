/*
 * Declares the network operations the app performs against its booking backend: user sign-up,
 * login and validation, profile and payment card changes, favourite addresses, bookings and their
 * cancellation, parking bookings, and place searches. Most calls take the acting User and an
 * Android Context and declare throws Exception, so callers must handle the failure of any request.
 */
package com.caldalio.umabase.booking;

import android.content.Context;
import android.location.Location;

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

public interface IBookingClient {	
	/**
	 * Hands the implementation the ControllerService it works with; close, below, is the matching
	 * call with no arguments.
	 */
	public void init(ControllerService pService);
	public void close();
	
	public Location requestTaxiLocation(Booking pBooking, Context pContext) throws Exception;

	/**
	 * Unlike most calls here, the result is a String array rather than a single String.
	 */
	public String[] requestUserCreation(User pUser, Context pContext) throws Exception;

	public String requestSendUserValidationCode(User pUser, Context pContext) throws Exception;

	public AppAvailableVersions getAvailableAppVersions(Context pContext) throws Exception;

	/**
	 * pLoginMode is a plain int, so the values it accepts are set by the implementation; fcmToken
	 * is sent along with the phone and password.
	 */
	public String processUserLogin(User pUser, Context pContext, int pLoginMode, String pPhone, String password, String fcmToken) throws Exception;

	public String processValidateUser(User pUser, Context pContext, String code) throws Exception;

	public String requestResendAuthCode(String phone, Context pContext) throws Exception;

	public String processLinkAuthorization(Context pContext, User user, String code) throws Exception;

	public String processBooking(Booking pBooking, User pUser, Context pContext) throws Exception;

	/**
	 * pResultMessage is a caller-supplied StringBuilder that the implementation can append text
	 * to, in addition to the String it returns.
	 */
	public String processRequestCallFromDriver(Booking pBooking, User pUser, Context pContext, StringBuilder pResultMessage) throws Exception;
	
	public String processBookingEdition(Booking pBooking, User pUser,Context pContext ) throws Exception;
	
	/**
	 * Unlike the other request methods, this declares no checked exception, so callers are not
	 * forced to catch one here.
	 */
	public String processAPIAuth(User pUser, Context pContext, String authKey, String authToken);
	
	public String processUpdateUserData(User pUser, Context pContext, String pGivenName,String pSurname, String pPhoneNumber, String pEmail, String street, String city) throws Exception;

	/**
	 * This overload is told apart from the one above by its parameter order, and it returns a
	 * boolean instead of a String. A null pAuthToken sends it with the session's token.
	 */
	public boolean processUpdateUserData(Context pContext, User pUser, String pCompanyCode, String pAuthToken) throws Exception;

	public String processUserPasswordRecovery(Context pContext,String pPhoneNumber) throws Exception;
	
	/**
	 * Takes a ControllerService in the slot where the other methods take a plain Context.
	 */
	public String processChangeUserPassword(User pUser, ControllerService pContext, String pPasswordRecoverKey, String pNewPassword) throws Exception;
	
	public String processAddFavAddress(User pUser, Context pContext, FavAddress pFavAddress) throws Exception;
	
	public String processRemoveFavAddress(User pUser, Context pContext, FavAddress pFavAddress) throws Exception;

	public String processRefreshUserData(User pUser, Context pContext) throws Exception;

	public BookingBreakSearchableValue[] searchBookingBreakValues(BookingBreak pBookingBreak, String pValuePrefix,boolean pMostUsedValues, Context pContext ) throws Exception;

	public Booking getBookingDetails(User pUser, Booking pBooking,long pVenueId ,Context pContext,boolean pNeedBidding,boolean pUserRequested) throws Exception;

	/**
	 * oMapCardsById is a mutable map keyed by card id that the implementation can fill or update;
	 * the expiry month, expiry year and CVC are passed as ints.
	 */
	public String processAddCard(User pUser, Context pContext, String pCCNumber, int pCCExpiringMonth, int pCCExpiringYear, int pCCvc, String pCCBrand, PaymentProfile pProfile, HashMap<Long, CreditCard> oMapCardsById)  throws Exception;

	public String processRemoveCard(User pUser, Context pContext, CreditCard pCreditCard) throws Exception;

	public String processEditPaymentProfile(User pUser, Context pContext,PaymentProfile pPaymentProfile, ProfilePaymentMethod pPaymentMethod) throws Exception;

	/**
	 * As with processRequestCallFromDriver, pResultMessage is a buffer the implementation can
	 * write into besides the returned String.
	 */
	public String processGetBookingShareText(Booking booking, User pUser, Context pContext, StringBuilder pResultMessage) throws Exception;

	/**
	 * Returns a list of Booking objects; pNeedBidding matches the flag of the same name on
	 * getBookingDetails.
	 */
	public ArrayList<Booking> getLastBookings(User pUser, Context pContext,boolean pNeedBidding) throws Exception;
	
	public ArrayList<Booking> requestSharedCompatibleBookings(Booking pBooking, User pUser, Context pContext) throws Exception;

	public ArrayList<ParkingBooking> getActiveParkingBookings(User pUser, Context pContext) throws Exception;

	public String processCancelBooking(Booking pBooking, User pUser, String pCancellationReason, Context pContext) throws Exception;

	public String processCancelParkingBooking(ParkingBooking pParkingBooking, Context pContext, String pCancellationReason) throws Exception;

	public GeoCoderResultEntry[] searchPOIs(Context pContext, double pLat, double pLng, String pQueryText, boolean pOnlyVenueCategories, long pVenueCategoryId) throws Exception;

    /**
     * Declared without the public modifier, but interface methods are implicitly public, so it is
     * public like the rest.
     */
    String processPreBooking(Booking pBooking, User pUser, Context pContext) throws Exception;

	/**
	 * Follows the same pattern as processRequestCallFromDriver: a returned String plus a
	 * StringBuilder the implementation can fill.
	 */
	String processPreCancelBooking(Booking pBooking, User pUser, Context pContext, StringBuilder pResultMessage) throws Exception;

}
