/*
 * Implements IBookingClient against a JSON HTTP API. Each public operation builds a request bean
 * or query parameters and sends it through _processRequest. It then casts the parsed reply to the
 * expected wrapper bean, checks its meta block with processMeta, and copies the payload into the
 * app's model objects such as User, Booking, ParkingBooking and GeoCoderResultEntry. Endpoint URIs
 * are built lazily from string resources plus the white label and cached in instance fields.
 * Authenticated calls need an API token held by controllerService: _processRequest fetches one
 * through processAPIAuth when none is stored, and on an HTTP 401 refreshes it once and retries,
 * logging the user out when no different token comes back. init must run before any request, since
 * nearly every method goes through controllerService.
 */
package com.caldalio.umabase.booking.impl.t;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.util.Base64;

import com.caldalio.umabase.R;
import com.caldalio.umabase.booking.IBookingClient;
import com.caldalio.umabase.booking.impl.t.beans.common.AddressBean;
import com.caldalio.umabase.booking.impl.t.beans.common.AuthorizationBean;
import com.caldalio.umabase.booking.impl.t.beans.common.BaseBookingBean;
import com.caldalio.umabase.booking.impl.t.beans.common.BookingBean;
import com.caldalio.umabase.booking.impl.t.beans.common.BookingBreakBean;
import com.caldalio.umabase.booking.impl.t.beans.common.BookingDetailsBean;
import com.caldalio.umabase.booking.impl.t.beans.common.BookingMessageBean;
import com.caldalio.umabase.booking.impl.t.beans.common.FavAddressBean;
import com.caldalio.umabase.booking.impl.t.beans.common.FleetBookingOfferBean;
import com.caldalio.umabase.booking.impl.t.beans.common.ParkingBookingBean;
import com.caldalio.umabase.booking.impl.t.beans.common.PaymentMethodDescriptorBean;
import com.caldalio.umabase.booking.impl.t.beans.common.PaymentProfileBean;
import com.caldalio.umabase.booking.impl.t.beans.common.ProductTypeBean;
import com.caldalio.umabase.booking.impl.t.beans.common.UserDataBean;
import com.caldalio.umabase.booking.impl.t.beans.requests.AddCardRequestBean;
import com.caldalio.umabase.booking.impl.t.beans.requests.BookingRequestBean;
import com.caldalio.umabase.booking.impl.t.beans.requests.EditPaymentProfileRequestBean;
import com.caldalio.umabase.booking.impl.t.beans.requests.LinkAuthorizationRequestBean;
import com.caldalio.umabase.booking.impl.t.beans.requests.PassChangeRequestBean;
import com.caldalio.umabase.booking.impl.t.beans.requests.PreBookingRequestBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.APIAuthResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.AddCardResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.AvailableAppVersionsBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.BookingBreakSearchableValueBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.BookingBreakSearchableValuesResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.BookingDetailsResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.BookingListResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.BookingResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.CancelParkingBookingResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.CardResponseBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.EditPaymentProfileResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.POIBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.POIsResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.ParkingBookingListResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.PreBookingResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.PreCancelBookingResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.RequestCallFromDriverResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.ResponseMetaBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.ShareBookingTextResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.SimpleResponseBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.SuggestedAddressBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.SuggestedAddressesResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.TaxiTrackingResponseWrapperBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.TaxiTrakingBean;
import com.caldalio.umabase.booking.impl.t.beans.responses.UserCreationResponseBean;
import com.caldalio.umabase.customization.AppCustomization;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.booking.BookingNotification;
import com.caldalio.umabase.model.booking.FleetBookingOffer;
import com.caldalio.umabase.model.booking.PaymentMethods;
import com.caldalio.umabase.model.booking.ProductType;
import com.caldalio.umabase.model.geo.GeoPoint;
import com.caldalio.umabase.model.parking.ParkingBooking;
import com.caldalio.umabase.model.user.Authorization;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.model.user.CreditCard;
import com.caldalio.umabase.model.user.FavAddress;
import com.caldalio.umabase.model.user.PaymentProfile;
import com.caldalio.umabase.model.user.ProfilePaymentMethod;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.model.util.AppAvailableVersions;
import com.caldalio.umabase.model.util.BookingBreakSearchableValue;
import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.JSONUtils;
import com.caldalio.umabase.util.PhoneUtils;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.net.NameValuePair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TBookingClient implements IBookingClient {

/**
 * Sent as entryChannel in every booking bean this class builds: pre-booking, booking, cancellation
 * and the shared-booking search.
 */
private static final int APP_ENTRY_CHANNEL=12;

private static final String PARAM_PASSRECOVERY_EMAIL="email";

/**
 * Query parameter names for place searches. lat, lon and q are shared by both search paths, while
 * idPaymentAccount and queryAsDestination are only sent by _searchSuggestedAddresses.
 */
private static final String PARAM_POIS_QUERY="q";
private static final String PARAM_POIS_AS_DESTINATION="queryAsDestination";
private static final String PARAM_POIS_PAYMENTACCOUNT="idPaymentAccount";
private static final String PARAM_POIS_LAT="lat";
private static final String PARAM_POIS_LON="lon";

/**
 * Carries the value passed to requestResendAuthCode as a query parameter.
 */
private static final String PARAM_RESENDAUTHCODE_EMAIL="authorizationEmail";

/**
 * Query parameters for requestTaxiLocation. The booking id, the booking's external id and its
 * external fleet id go out together on every tracking call.
 */
private static final String PARAM_TAXITRACKING_BOOKING="idService";
private static final String PARAM_TAXITRACKING_EXTBOOKING="idExternalService";
private static final String PARAM_TAXITRACKING_EXTFLEET="idExternalFleet";

/**
 * searchBookingBreakValues sends keyword only when the query is not empty, but always sends
 * seekType, as STRICT when strict matching is asked for and FLEXIBLE otherwise.
 */
private static final String PARAM_BBREAKVALUES_QUERY="keyword";
private static final String PARAM_BBREAKVALUES_SEARCHMODE="seekType";
private static final String PARAMVALUE_BBREAKVALUES_SEARCHMODE_STRICT="STRICT";
private static final String PARAMVALUE_BBREAKVALUES_SEARCHMODE_FLEXIBLE="FLEXIBLE";

/**
 * Name of the query parameter that carries the code typed by the user in processValidateUser.
 */
private static final String PARAM_CHECKVALIDATIONCODE_VALIDATIONCODE="codeValidationMobileNumber";

/**
 * Server booking status codes. Pre-bookings and shared searches are sent with VALIDATED,
 * confirmations with REQUESTED and cancellations with CANCELLED_BY_USER. _buildBooking skips
 * pickup and creation times while a reply still says VALIDATED. _T2GenericBookingState folds every
 * code into the generic Booking states.
 */
private static final int BOOKING_STATE_VALIDATED=5;
private static final int BOOKING_STATE_REQUESTED=10;
private static final int BOOKING_STATE_ASSIGNED=20;
private static final int BOOKING_STATE_FINISHED=30;
private static final int BOOKING_STATE_CANCELLED_BY_USER=-20;
private static final int BOOKING_STATE_CANCELLED_BY_CALLCNT=-40;
private static final int BOOKING_STATE_REJECTED=-10;
private static final int BOOKING_STATE_ASSIG_PENDING=-30;

/**
 * Shared pattern for writing pickup times in _formatPickupTime and parsing them back in
 * _buildBooking. It uses the device default locale and time zone, and both format and parse lock
 * on this object because SimpleDateFormat keeps mutable state between calls.
 */
private static final SimpleDateFormat DATEFORMAT=new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

/**
 * DATEFORMAT is not thread-safe, so every use holds its lock.
 */
private static String _formatPickupTime(long pickupTS) {
	synchronized (DATEFORMAT) {
		return DATEFORMAT.format(new Date(pickupTS));
	}
}

/**
 * Set by init and used by nearly every method for the current user, the stored password and token,
 * string lookups and usage tracking. It is volatile so that a value set by init is visible to
 * requests running on other threads.
 */
private volatile ControllerService controllerService;

/**
 * Endpoint URI caches, each filled on first use by its _get...URI builder from string resources.
 * Some hold a fully formatted URI with the white label already applied. Others keep the raw format
 * template and are formatted on every call with the white label and an id.
 */
private String userCreationURI;
private String requestSendValidationCodeURI;
private String requestCheckValidationCodeURI;
private String requestEditPaymentProfileURI;
private String removeCardURI;
private String removeFavAddressURI;
private String addFavAddressURI;
private String addCardURI;
private String getAuthorizationsURI;
private String linkAuthorizationsURI;
private String userUpdateURI;
private String userPassRecoveryURI;
private String userPassChangeURI;
private String userLoginURI;
private String bookingCreationURI;
private String bookingUpdateURI;
private String bookingEditURI;
private String poiSearchURI;
private String suggestedAddressSearchURI;
private String taxiTrackingURI;
private String resendAuthCodeURI;
private String lastBookingsURI;
private String listActiveBookingsURI;
private String listHistoricBookingsURI;
private String bookingDetailsURI;
private String bookingDetailsHistoricURI;
private String bookingDetailsSimpleURI;
private String compatibleSharedBookingsURI;
private String preCancelBookingURI;
private String shareBookingTextURI;
private String apiAuthURI;
private String availableAppVersionsURI;

private String userCardsURI;

private String activeBookingsURI;
private String activeParkingBookingsURI;
private String cancelParkingBookingsURI;
private String requestCallFromDriverURI;

/**
 * Read once from resources by getWhiteLabel and passed as the first format argument of most
 * endpoint URIs.
 */
private volatile String whitelabel;

/**
 * apiAuthLock serializes processAPIAuth calls. lastApiAuthRequestTS holds the
 * SystemClock.elapsedRealtime value of the last stored token, which lets a call arriving within
 * 200 ms of it skip a new request.
 */
private volatile Object apiAuthLock=new Object();
private volatile long lastApiAuthRequestTS=0;

/**
 * Does no setup; init must follow before any request method is used, because those methods
 * dereference controllerService.
 */
public TBookingClient() {
	super();
}

@Override
public void init(ControllerService controllerService) {
	this.controllerService=controllerService;
}

/**
 * Registers the user on the server with the password held by controllerService and returns a
 * two-element array. The first element is an error message, or null on success. The second is
 * "true" or "false" for whether the server answered 409. On success, the server's id, verification
 * flag and additional info are copied into user. A full refresh then follows, and the user is
 * stored.
 */
@Override
public String[] requestUserCreation(User user, Context ctx) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;
	boolean userExists=false;
	
	Object response=null;
	UserDataBean reqData=new UserDataBean();
	reqData.emailUser=user.getEmail();
	reqData.mobileNumber=user.getPhone();
	reqData.mobileNumberPrefix=PhoneUtils.getPhonePrefixAsNumber(user.getPhonePrefix());
	// The password is not read from User. It must already be held by controllerService before this
	// call, or a null password is sent.
	reqData.password=controllerService._getCurrentUserPassword();
	reqData.name=user.getName();
	reqData.surname=user.getSurname();
	reqData.additionalInfo=user.getAdditionalInfo();
	Exception ex=null;
	try {
		// Passing null and false selects the token overload with no token and firstAttempt false.
		// The request goes out with no Authorization header and never triggers processAPIAuth, and
		// a 401 reply goes straight to processUserLogout.
		response=_processRequest(TRequest.newPostRequest(_getUserCreationURI(ctx), JSONUtils.writeBean(reqData),new DefaultResponseBeanParser(UserCreationResponseBean.class))
				,trackingData,null,false);
		// A null response covers every transport, HTTP and parse failure, since _processRequest
		// catches them and returns null. A missing token also gives null.
		if(response==null) {
			Debug.e("TBookingClient.requestUserCreation: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof UserCreationResponseBean) {
            UserCreationResponseBean usrResp=(UserCreationResponseBean)response;
            if(usrResp==null || usrResp.meta==null || usrResp.meta.code!=409) {
                // Success needs an OK meta plus a user with a non-zero id. processMeta returns
                // true for a null meta, so in that case the payload checks alone decide.
                if (processMeta(usrResp.meta, trackingData) && usrResp.response != null && usrResp.response.user != null && usrResp.response.user.id != 0) {
                    user.setId(usrResp.response.user.id);
                    if (usrResp.response.user.isMobileNumberVerified != null)
                        user.setValidated(usrResp.response.user.isMobileNumberVerified);
                    user.setAdditionalInfo(usrResp.response.user.additionalInfo);
                    // processRefreshUserData fetches the full record with authorizations, cards,
                    // favourites and payment profiles before the user is stored here; its returned
                    // message is ignored.
                    processRefreshUserData(user, ctx);
                    controllerService.updateCurrentUserData(user);
                } else {
                    Debug.e("TBookingClient.requestUserCreation: Response contains no user data: " + usrResp);
                    error = ctx.getString(R.string.tbooking_error_serverError);
                    trackingData.put("Response", "[Error]-JSON-No user data");
                }
            }else{
                // 409: the user already exists on the server
                userExists = true;
                error = usrResp.meta.errorMessage;
                controllerService.trackUsageEvent("Alert - Meta", "Error", usrResp.meta.errorDetail);
            }
		}else{
			Debug.e("TBookingClient.requestUserCreation: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		// _processRequest does not throw, so exceptions land here from building the JSON body or
		// reading the reply beans. They are recorded in trackingData and rethrown only after the
		// usage event below.
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	// Tracked for every outcome, including the exception path, before anything is rethrown.
	controllerService.getUsageStatsManager().trackEvent("Request - Create User", trackingData);
	if(ex!=null)
		throw ex;
	else
		return new String[]{error,Boolean.valueOf(userExists).toString()};
}

/**
 * Default check, in which a 404 counts as failure and a 204 as success.
 */
private boolean processMeta(ResponseMetaBean meta,HashMap<String,String> trackingData){
	return processMeta(meta,trackingData,false);
}

private boolean processMeta(ResponseMetaBean meta,HashMap<String,String> trackingData, boolean allow404AsOK){
	return processMeta(meta,trackingData,allow404AsOK,false);
}

/**
 * Returns true when meta is null or its code is in 200..299, except 204 when allow204AsError is
 * set. A 404 with allow404AsOK also returns true and only logs a warning. For example, code 204
 * with allow204AsError gives false and tracks the error. Code 404 with allow404AsOK gives true and
 * leaves trackingData untouched. On failure, the error detail, if any, is both written to
 * trackingData and sent as an "Alert - Meta" usage event.
 */
private boolean processMeta(ResponseMetaBean meta,HashMap<String,String> trackingData, boolean allow404AsOK,boolean allow204AsError){
	boolean ok=true;
	if(meta!=null){
		if(!(meta.code<200 || meta.code>=300 || (allow204AsError && meta.code==204))) {
			//OK!
			trackingData.put("Response", "[SUCCESS]");
		}else if(allow404AsOK && meta.code==404){
			Debug.w("Response code 404 (ignored as error)");
		}else {
			Debug.e("Response error:"+meta);
			if (meta.errorDetail != null) {
				trackingData.put("Response", meta.errorDetail);
				controllerService.trackUsageEvent("Alert - Meta", "Error", meta.errorDetail);
			} else {
				trackingData.put("Response", "[ERROR]-No detail");
			}
			ok = false;
		}
	}
	return ok;
}

/**
 * Synchronized lazy read of the white label resource. The synchronized URI builders call it while
 * already holding the same monitor, which Java allows re-entrantly.
 */
private synchronized  String getWhiteLabel(Context ctx){
	if(whitelabel==null){
		whitelabel=ctx.getString(R.string.tBookingClient_whitelabel);
	}
	return whitelabel;
}

/**
 * Asks the server to send a mobile validation code and records the outcome on user with
 * setSendValidationCodeRequestedOK, storing the user either way. Only meta code 200 counts as
 * sent, so any other code, 2xx included, gives the cannot-send message. Returns null on success or
 * a message otherwise.
 */
@Override
public String requestSendUserValidationCode(User user, Context ctx) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;
	
	Object response=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(0);
	// A GET with no parameters, since the user id is formatted into the path.
	response=_processRequest(TRequest.newGetRequest(_getRequestSendValidationCodeURI(ctx,user.getId()), pars, new DefaultResponseBeanParser(SimpleResponseBean.class)),
			trackingData);
	if(response==null) {
		Debug.e("TBookingClient.requestUserValidationCode: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof SimpleResponseBean) {
        SimpleResponseBean usrResp=(SimpleResponseBean)response;
        // processMeta here only fills trackingData; the decision below is taken on the exact code.
        processMeta(usrResp.meta, trackingData);
        if (usrResp.meta != null) {
            if (usrResp.meta.code == 200) {
                user.setSendValidationCodeRequestedOK(true);
                controllerService.updateCurrentUserData(user);
            } else {
                user.setSendValidationCodeRequestedOK(false);
                controllerService.updateCurrentUserData(user);
                Debug.e("TBookingClient.requestUserValidationCode: Bad response code " + usrResp.meta);
                error = ctx.getString(R.string.tbooking_error_cannotRequestSendValidationCode);
            }
        } else {
            Debug.e("TBookingClient.requestUserValidationCode: Response contains no user data: " + usrResp);
            error = ctx.getString(R.string.tbooking_error_serverError);
        }
    }else{
		Debug.e("TBookingClient.requestUserValidationCode: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	controllerService.getUsageStatsManager().trackEvent("Request - Resend codeValidationMobileNumber", trackingData);
	return error;
}

/**
 * Checks the code the user typed against the server. Meta 200 marks user validated. Any other code
 * marks it not validated and returns the invalid-code message. The user is stored in both cases,
 * so a failed check clears an earlier validated flag.
 */
@Override
public String processValidateUser(User user, Context ctx, String code) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;

	Object response=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(1);
	pars.add(new NameValuePair(PARAM_CHECKVALIDATIONCODE_VALIDATIONCODE, code));
	response=_processRequest(TRequest.newGetRequest(_getCheckValidationCodeURI(ctx,user.getId()), pars, new DefaultResponseBeanParser(SimpleResponseBean.class)),
			trackingData);
	if(response==null) {
		Debug.e("TBookingClient.processValidateUser: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof SimpleResponseBean) {
        SimpleResponseBean usrResp=(SimpleResponseBean)response;
        processMeta(usrResp.meta, trackingData);
        if (usrResp.meta != null) {
            if (usrResp.meta.code == 200) {
                user.setValidated(true);
                controllerService.updateCurrentUserData(user);
            } else {
                user.setValidated(false);
                controllerService.updateCurrentUserData(user);
                Debug.e("TBookingClient.processValidateUser: Bad response code " + usrResp.meta);
                error = ctx.getString(R.string.tbooking_error_invalidValidationCode);
            }
        } else {
            Debug.e("TBookingClient.processValidateUser: Response contains no user data: " + usrResp);
            error = ctx.getString(R.string.tbooking_error_serverError);
        }
    }else{
		Debug.e("TBookingClient.processValidateUser: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	controllerService.getUsageStatsManager().trackEvent("Request - Validate mobile", trackingData);
	return error;
}

/**
 * Links an authorization to the user by sending its code in a PUT. On meta 200 the user is
 * refreshed so the new authorization shows up in user; any other code returns the invalid-code
 * message.
 */
@Override
public String processLinkAuthorization(Context ctx, User user, String code) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;

	Object response=null;
	LinkAuthorizationRequestBean reqData=new LinkAuthorizationRequestBean();
	reqData.codeAuthorization=code;
		
	Exception ex=null;
	try {
		response=_processRequest(TRequest.newPutRequest(_getLinkAuthorizationURI(ctx, user.getId()), JSONUtils.writeBean(reqData), new DefaultResponseBeanParser(SimpleResponseBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processLinkAuthorization: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof SimpleResponseBean) {
            SimpleResponseBean usrResp=(SimpleResponseBean)response;
            processMeta(usrResp.meta, trackingData);
            if (usrResp.meta != null) {
                if (usrResp.meta.code == 200) {
                    // Update user auths
                    processRefreshUserData(user, ctx);
                } else {
                    Debug.e("TBookingClient.processLinkAuthorization: Bad response code " + usrResp.meta);
                    error = ctx.getString(R.string.tbooking_error_invalidAuthCode);
                }
            } else {
                Debug.e("TBookingClient.processLinkAuthorization: Response contains no data: " + usrResp);
                error = ctx.getString(R.string.tbooking_error_serverError);
            }
        }else{
			Debug.e("TBookingClient.processLinkAuthorization: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else{
		// Both the Intercom event and the usage event are skipped on failure, and also when an
		// exception is rethrown.
		if(error==null){
			controllerService.getIntercomManager().onEventLinkAuth(code);
			controllerService.getUsageStatsManager().trackEvent("Request - Link Authorization", trackingData);
		}
		return error;
	}
}

/**
 * Adds a card, puts the returned card into outCards keyed by its id, and refreshes the user. When
 * profile is given and the server returned a card id above zero, it also tries to make that card
 * the profile's payment method. A failure in that last step is only logged and still returns null,
 * since the card itself was added. A 400 returns the server message or the invalid-card text, and
 * other non-2xx codes return the server message or the generic add-card error.
 */
@Override
public String processAddCard(User user, Context ctx, String cardNumber, int month, int year, int cvc, String alias, PaymentProfile profile,HashMap<Long, CreditCard> outCards) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;

	Object response=null;
	AddCardRequestBean reqData=new AddCardRequestBean();
	reqData.cardNumber=cardNumber;
	reqData.month=month;
	reqData.year=year;if(reqData.year<2000)reqData.year+=2000; // Expand 2-digit years
	// For example, cvc 7 on a non-AMEX card is written at length 3 by _formatCVC, and the same
	// value on an AMEX number at length 4.
	reqData.cvc=_formatCVC(cvc,cardNumber);
	reqData.alias=alias;
		
	Exception ex=null;
	try {
		response=_processRequest(TRequest.newPostRequest(_getAddCardURI(ctx), JSONUtils.writeBean(reqData), new DefaultResponseBeanParser(AddCardResponseWrapperBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processAddCard: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof AddCardResponseWrapperBean) {
            AddCardResponseWrapperBean usrResp=(AddCardResponseWrapperBean)response;
            processMeta(usrResp.meta,trackingData);
            if(usrResp.meta!=null){
                if(usrResp.meta.code<200 || usrResp.meta.code>=300){
                    if(usrResp.meta.code==400){
                        Debug.e("TBookingClient.processAddCard: Bad response code "+usrResp.meta);
                        error=StringUtils.isNoEmpty(usrResp.meta.errorMessage)?usrResp.meta.errorMessage:ctx.getString(R.string.tbooking_error_invalidCardInfo);
                    } else{
                        Debug.e("TBookingClient.processAddCard: Bad response code "+usrResp.meta);
                        error=StringUtils.isNoEmpty(usrResp.meta.errorMessage)?usrResp.meta.errorMessage:ctx.getString(R.string.tbooking_error_errorAddingCardInServer);
                    }
                }else{
                    // All ok! retrieve added card ID if any
                    long cardID=0;
                    // The card is put into outCards even when no profile is given.
                    if(usrResp.response!=null && usrResp.response.card!=null) {
                        CreditCard ccard = new CreditCard(usrResp.response.card.cardId,usrResp.response.card.brand,usrResp.response.card.alias, usrResp.response.card.hint);
                        ccard.setCustomerId(usrResp.response.card.customerId);
                        ccard.setId(usrResp.response.card.id);
                        ccard.setType(usrResp.response.card.type);
                        outCards.put(Long.valueOf(ccard.getId()), ccard);
                    }
                    // cardID stays 0 without a profile or a returned card, which skips the
                    // default-setting step below.
                    if(profile!=null && usrResp.response!=null && usrResp.response.card!=null)
                        cardID=usrResp.response.card.id;
                    // succ! Force a user refresh
                    processRefreshUserData(user, ctx);
                    // Automatically set as default payment card if setted
                    if(profile!=null && cardID>0){
                        // The lookup runs on the user data refreshed just above. The new card's
                        // payment method must therefore already be listed in that profile for a
                        // match.
                        ProfilePaymentMethod profilePM=_findProfilePaymentMethodForCard(user,profile.getId(),cardID);
                        if(profilePM!=null){
                            try {
                                String error2 = processEditPaymentProfile(user, ctx, profile, profilePM); // Not mandatory....
                                if (error2 != null) {
                                    Debug.e("TBookingClient.processAddCard: Error setting new card as default for profile " + profile + " Error=" + error2);
                                } // Else OK!
                            }catch(Throwable ex2){
                                Debug.e("TBookingClient.processAddCard: Error setting new card as default for profile " + profile,ex2);
                            }
                        }
                    }
                }
            }else{
                Debug.e("TBookingClient.processAddCard: Response contains no data: "+usrResp);
                error=ctx.getString(R.string.tbooking_error_serverError);
            }
        }else{
			Debug.e("TBookingClient.processAddCard: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else
		return error;
}

/**
 * Returns the first payment method of the given profile whose card id equals cardID. Returns null
 * when the profile, its methods or a match is missing.
 */
private ProfilePaymentMethod _findProfilePaymentMethodForCard(User user, long profileId, long cardID){
    PaymentProfile targetProfile=user.getPaymentProfile(profileId);
    ProfilePaymentMethod targetPM=null;
    if(targetProfile!=null){
        ProfilePaymentMethod[] pMethods=targetProfile.getProfilePaymentMethods();
        if(pMethods!=null && pMethods.length>0){
            // The loop keeps a candidate only if it is non-null and its card id matches, and stops
            // at the first kept one.
            for(int i=0;targetPM==null && i<pMethods.length;i++){
                targetPM=pMethods[i];
                if(targetPM!=null && targetPM.getIdCard()!=cardID)
                    targetPM=null;
            }
        }
    }
    return targetPM;
}

/**
 * Fixed length 4 for card numbers that ValidationUtils.isAMEX accepts and 3 for any other; the int
 * cvc is written out at that length.
 */
private String _formatCVC(int cvc,String cardNumber){
	return StringUtils.formatFixedLenNumber(cvc, ValidationUtils.isAMEX(cardNumber)?4:3);
}

/**
 * Deletes a card by its id. A 2xx meta refreshes the whole user so the card list reflects the
 * removal, and any other code returns the remove-card error.
 */
@Override
public String processRemoveCard(User user, Context ctx, CreditCard card) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;

	Object response=null;
	
	Exception ex=null;
	try {
		response=_processRequest(TRequest.newDeleteRequest(_getRemoveCardURI(ctx, card.getId()), new DefaultResponseBeanParser(SimpleResponseBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processRemoveCard: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof SimpleResponseBean) {
            SimpleResponseBean usrResp=(SimpleResponseBean)response;
            processMeta(usrResp.meta, trackingData);
            if (usrResp.meta != null) {
                if (usrResp.meta.code < 200 || usrResp.meta.code >= 300) {
                    Debug.e("TBookingClient.processRemoveCard: Bad response " + " Meta=" + usrResp.meta);
                    error = ctx.getString(R.string.tbooking_error_errorRemovingCard);
                } else {
                    // And refresh ALL user data
                    processRefreshUserData(user, ctx);
                }
            } else {
                Debug.e("TBookingClient.processRemoveCard: Response contains no data: " + usrResp);
                error = ctx.getString(R.string.tbooking_error_serverError);
            }
        }else{
			Debug.e("TBookingClient.processRemoveCard: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else
		return error;
}

/**
 * Sets pm as the chosen payment method of profile by PUTting its id, plus its card id when that is
 * above zero, and refreshes the user on success. On a non-2xx meta the server's errorMessage is
 * returned as it stands. processAddCard also calls this to select a newly added card.
 */
@Override
public String processEditPaymentProfile(User user, Context ctx,PaymentProfile profile, ProfilePaymentMethod pm) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;

	Object response=null;
	EditPaymentProfileRequestBean reqData=new EditPaymentProfileRequestBean();
	reqData.id=pm.getId();
	// idCard stays unset when the method has no card, so the body carries only the method id.
	if(pm.getIdCard()>0)
		reqData.idCard=Long.valueOf(pm.getIdCard()); // Must be > 0
		
	Exception ex=null;
	try {
		// The URI is formatted with the white label and profile id.
		response=_processRequest(TRequest.newPutRequest(_getEditPaymentProfileURI(ctx,user.getId(), profile.getId()), JSONUtils.writeBean(reqData), new DefaultResponseBeanParser(EditPaymentProfileResponseWrapperBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processEditPaymentProfile: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof EditPaymentProfileResponseWrapperBean) {
            EditPaymentProfileResponseWrapperBean usrResp=(EditPaymentProfileResponseWrapperBean)response;
            processMeta(usrResp.meta,trackingData);
			if(usrResp.meta!=null){
				if(usrResp.meta.code<200 || usrResp.meta.code>=300){
					Debug.e("TBookingClient.processEditPaymentProfile: Bad response code "+usrResp.meta);
					error=usrResp.meta.errorMessage;
				}else{
					// All ok! Force a user refresh
					processRefreshUserData(user, ctx);
				}
			}else{
				Debug.e("TBookingClient.processEditPaymentProfile: Response contains no data: "+usrResp);
				error=ctx.getString(R.string.tbooking_error_serverError);
			}
		}else{
			Debug.e("TBookingClient.processEditPaymentProfile: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else
		return error;
}

/**
 * Posts the address text, alias and coordinates. A 2xx meta triggers a user refresh so the new
 * favourite appears with its server id; any other code returns the generic error.
 */
@Override
public String processAddFavAddress(User user, Context ctx, FavAddress adr) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;

	Object response=null;


	Exception ex=null;
	try {
		// The bean is built inside try, so an exception reading adr is also caught and rethrown.
		FavAddressBean reqData=new FavAddressBean();
		reqData.addressField=adr.getAddress();
		reqData.alias=adr.getAlias();
		reqData.lon=adr.getLon();
		reqData.lat=adr.getLat();

		response=_processRequest(TRequest.newPostRequest(_getAddFavAddressURI(ctx), JSONUtils.writeBean(reqData), new DefaultResponseBeanParser(SimpleResponseBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processAddFavAddress: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof SimpleResponseBean) {
            SimpleResponseBean usrResp=(SimpleResponseBean)response;
            processMeta(usrResp.meta,trackingData);
			if(usrResp.meta!=null){
				if(usrResp.meta.code<200 || usrResp.meta.code>=300){
					Debug.e("TBookingClient.processAddFavAddress: Bad response "+" Meta="+usrResp.meta);
					error=ctx.getString(R.string.tbooking_error_genericError);
				}else{
					// All ok! Force a user refresh
					processRefreshUserData(user, ctx);
				}
			}else{
				Debug.e("TBookingClient.processAddFavAddress: Response contains no data: "+usrResp);
				error=ctx.getString(R.string.tbooking_error_serverError);
			}
		}else{
			Debug.e("TBookingClient.processAddFavAddress: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else
		return error;
}

/**
 * Deletes a favourite by its id. A 2xx meta refreshes the user, and any other code returns the
 * remove-favourite error.
 */
@Override
public String processRemoveFavAddress(User user, Context ctx, FavAddress adr) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;

	Object response=null;

	Exception ex=null;
	try {
		response=_processRequest(TRequest.newDeleteRequest(_getRemoveFavAddressURI(ctx, adr.getId()), new DefaultResponseBeanParser(SimpleResponseBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processRemoveFavAddress: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof SimpleResponseBean) {
            SimpleResponseBean usrResp=(SimpleResponseBean)response;
            processMeta(usrResp.meta,trackingData);
			if(usrResp.meta!=null){
				if(usrResp.meta.code<200 || usrResp.meta.code>=300){
					Debug.e("TBookingClient.processRemoveFavAddress: Bad response "+" Meta="+usrResp.meta);
					error=ctx.getString(R.string.tbooking_error_errorRemovingFavAddress);
				}else{
					// All ok! And force a user refresh
					processRefreshUserData(user, ctx);
				}
			}else{
				Debug.e("TBookingClient.processRemoveFavAddress: Response contains no data: "+usrResp);
				error=ctx.getString(R.string.tbooking_error_serverError);
			}
		}else{
			Debug.e("TBookingClient.processRemoveFavAddress: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else
		return error;
}

/**
 * Obtains an API token with HTTP Basic credentials and stores it through controllerService.
 * Returns null on success or when skipped, and a message otherwise. Calls are serialized on
 * apiAuthLock, so threads that all find a missing or rejected token queue here. A thread arriving
 * within 200 ms after a stored token returns at once and reuses that token. Exceptions are logged
 * and swallowed, leaving the result null.
 */
@Override
public String processAPIAuth(User user, Context ctx, String user_username, String userpass) {
    synchronized (apiAuthLock) {
        // elapsedRealtime counts from boot and does not jump when the wall clock is changed, so
        // the 200 ms window cannot be skewed by clock adjustments.
        long mTS=SystemClock.elapsedRealtime();
        String error=null;
        // Skip if a token was obtained less than 200ms ago
        if(mTS-lastApiAuthRequestTS>200) {
            try {
                HashMap<String, String> trackingData = new HashMap<String, String>(1);
                Object response = null;
                // The request has no body. The Basic header is put in the overridden headers,
                // which _processRequest applies after its defaults.
                TRequest req = TRequest.newPostRequest(_getAPIAuthURI(ctx), (byte[]) null, new DefaultResponseBeanParser(APIAuthResponseWrapperBean.class));
                // For example, user "a" with password "b" gives base64 of "a:b", which is "YTpi",
                // and a header of "Basic YTpi".
                req.overrideHeader("Authorization", "Basic " + base64(user_username + ":" + userpass).trim());
                // Sent with a null token and firstAttempt false. No Token header is added, so the
                // Basic one is the only Authorization. A 401 for bad credentials goes straight to
                // processUserLogout.
                response = _processRequest(req, trackingData, null, false);
                if (response == null) {
                    Debug.e("TBookingClient.processAPIAuth: No response");
                    error = ctx.getString(R.string.tbooking_error_noResponseTryLater);
                } else if (response instanceof APIAuthResponseWrapperBean) {
                    APIAuthResponseWrapperBean usrResp = (APIAuthResponseWrapperBean) response;
                    // A throwaway map is passed, so this check leaves the caller's tracking data
                    // alone.
                    if (processMeta(usrResp.meta, new HashMap<String, String>(1)) && usrResp.response != null && usrResp.response.token != null) {
                        controllerService.storeCurrentUserAPIAuthToken(usrResp.response.token);
                        // Short pause after storing the new token
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                        // Stamped after the pause, so the 200 ms window counts from the end of it.
                        lastApiAuthRequestTS = SystemClock.elapsedRealtime();
                    } else {
                        Debug.e("TBookingClient.processAPIAuth: Response contains no user data: " + usrResp);
                        error = ctx.getString(R.string.tbooking_error_badLogin);
                    }
                } else {
                    Debug.e("TBookingClient.processAPIAuth: Unexpected response structure: " + response);
                    error = ctx.getString(R.string.tbooking_error_serverError);
                }
            } catch (Exception e) {
                Debug.e("Error refreshing auth token", e);
            }
        }
        return error;
    }
}

/**
 * Encodes the UTF-8 bytes without line breaks, since a header value must be a single line. Returns
 * null only if UTF-8 is reported as unsupported.
 */
private String base64(String txt){
	try {
		return Base64.encodeToString(txt.getBytes("UTF-8"), Base64.NO_WRAP);
	} catch (UnsupportedEncodingException e) {
		return null;
	}
}

/**
 * Logs in by letting _processRequest obtain a token with the given credentials when none is
 * stored, then GETs the user record. If a token is already stored, those credentials are not sent
 * at all. On success the whole record, including authorizations, cards, favourites and payment
 * profiles, is copied into the current user or a new User and stored.
 */
@Override
public String processUserLogin(User user, Context ctx, int gcmRegistryId, String user_username,String userpass, String browsing) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;

	Object response=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(3);
	// Selects the credentials overload, so user_username and userpass only reach processAPIAuth
	// when no token is stored.
	response=_processRequest(TRequest.newGetRequest(_getLoginURI(ctx), pars, new DefaultResponseBeanParser(UserCreationResponseBean.class)), trackingData,user_username,userpass);
	if(response==null) {
		Debug.e("TBookingClient.processUserLogin: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof UserCreationResponseBean) {
        UserCreationResponseBean usrResp=(UserCreationResponseBean)response;
        // A missing user or a zero id counts as a bad login and gets the same message as rejected
        // credentials.
        if (processMeta(usrResp.meta, trackingData) && usrResp.response != null && usrResp.response.user != null && usrResp.response.user.id != 0) {
            User loginUser = controllerService.getCurrentUser();
            if (loginUser == null)
                loginUser = new User();
            _syncUserData(usrResp.response.user, loginUser, controllerService, true);
        } else {
            Debug.e("TBookingClient.processUserLogin: Response contains no user data: " + usrResp);
            error = ctx.getString(R.string.tbooking_error_badLogin);
            trackingData.put("Response", "[Error]-JSON-No user data");
        }
    }else{
		Debug.e("TBookingClient.processUserLogin: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	controllerService.getUsageStatsManager().trackEvent("Request - Login", trackingData);
	return error;
}

/**
 * Maps server authorizations one to one and in order. Null or empty input gives null rather than
 * an empty array. Each authorization carries its own booking breaks.
 */
private Authorization[] _buildAuthorizations(AuthorizationBean[] beans){
	Authorization[] auts=null;
	if(beans!=null && beans.length>0){
		auts=new Authorization[beans.length];
		for(int i=0;i<beans.length;i++){
			AuthorizationBean aut=beans[i];
            Authorization uAut = new Authorization(aut.id, aut.alias);
			uAut.setValidFromTS(aut.dateValidFrom);
			uAut.setExpirationTS(aut.dateExpiration);
			uAut.setPaymentMethod(aut.paymentMethodType);
			uAut.setStatus(aut.status);
			uAut.setLastUpdateTS(aut.updatedAt);
			// Company code is set only when idPaymentAccount is present; otherwise it keeps
			// whatever the Authorization constructor gave it.
			if(aut.idPaymentAccount!=null)
				uAut.setCompanyCode(aut.idPaymentAccount);
			uAut.setBookingBreaks(_buildBookingBreaks(aut.bookingBreaks));
			auts[i]=uAut;
		}
	}
	return auts;
}

/**
 * Maps booking-break beans to model objects in order; null or empty input gives null. Type strings
 * map to codes: URL to 3, LIST to 2, REGEX to 1 and REGEX_SUGGESTIONS_BY_URL to 4. Any other
 * string leaves the type as the BookingBreak constructor set it.
 */
private BookingBreak[] _buildBookingBreaks(BookingBreakBean[] beans){
	BookingBreak[] res=null;
	if(beans!=null && beans.length>0){
		res=new BookingBreak[beans.length];
		for(int i=0;i<beans.length;i++){
			BookingBreakBean bean=beans[i];
			BookingBreak bb=new BookingBreak(bean.id, bean.title);
			// Only the value 1 counts as mandatory; 0 and any other number give false.
			bb.setMandatory(bean.mandatory==1);
			bb.setOrder(bean.order);
			bb.setValuesList(bean.list);
			bb.setRegex(bean.regex);
			bb.setNotes(bean.note);
			bb.setDefaultValue(bean.defaultValue);
			bb.setSuggestions(bean.suggestions);
			bb.setFilter(bean.filter);
			if("URL".equals(bean.type))
				bb.setType(3);
			else if("LIST".equals(bean.type))
				bb.setType(2);
			else if("REGEX".equals(bean.type))
				bb.setType(1);
			else if("REGEX_SUGGESTIONS_BY_URL".equals(bean.type))
				bb.setType(4);
			res[i]=bb;
		}
	}
	return res;
}

/**
 * Asks the server to send a password-recovery mail for the given address. Only meta code 200
 * counts as success, and any other code or a missing meta returns the bad-recovery message.
 */
@Override
public String processUserPasswordRecovery(Context ctx, String mail) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;
	
	Object response=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(1);
	pars.add(new NameValuePair(PARAM_PASSRECOVERY_EMAIL, mail));
	// Sent with a null token and firstAttempt false, so no Authorization header goes out and no
	// token is sought for this call.
	response=_processRequest(TRequest.newGetRequest(_getPasswordRecoveryURI(ctx), pars, new DefaultResponseBeanParser(SimpleResponseBean.class)), trackingData, null, false);
	if(response==null) {
		Debug.e("TBookingClient.processUserPasswordRecovery: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof SimpleResponseBean) {
        SimpleResponseBean usrResp=(SimpleResponseBean)response;
        processMeta(usrResp.meta, trackingData);
        if(usrResp.meta==null || usrResp.meta.code!=200){
            Debug.e("TBookingClient.processUserPasswordRecovery: Response contains no meta or bad code: "+usrResp);
            error=ctx.getString(R.string.tbooking_error_badPassRecoveryResponse);
        }
    }else{
		Debug.e("TBookingClient.processUserPasswordRecovery: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	controllerService.getUsageStatsManager().trackEvent("Request - Resend password", trackingData);
	return error;
}

/**
 * Changes the password with the old and new values and stores the new one locally only on a 2xx
 * meta. The error text is the server message, or a generic change-password message when that is
 * empty. Every call in this method uses the controllerService parameter, which shadows the field;
 * _processRequest still uses the field.
 */
@Override
public String processChangeUserPassword(User user, ControllerService controllerService, String oldPass, String newPass) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;
	
	Object response=null;
	PassChangeRequestBean req=new PassChangeRequestBean();
	req.oldPassword=oldPass;
	req.newPassword=newPass;
	response=_processRequest(TRequest.newPutRequest(_getChangePassURI(controllerService), JSONUtils.writeBean(req), new DefaultResponseBeanParser(SimpleResponseBean.class)), trackingData);
	if(response==null) {
		Debug.e("TBookingClient.processChangeUserPassword: No response");
		error=controllerService.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof SimpleResponseBean) {
        SimpleResponseBean usrResp=(SimpleResponseBean)response;
        processMeta(usrResp.meta, trackingData);
        if (usrResp.meta == null || usrResp.meta.code < 200 || usrResp.meta.code >= 300) {
            if (usrResp.meta != null)
                error = usrResp.meta.errorMessage;
            Debug.e("TBookingClient.processChangeUserPassword: Response contains no meta or bad code: " + usrResp);
            if (StringUtils.isEmpty(error))
                error = controllerService.getString(R.string.changepass_error_generalErrorProcessingUserPassChange);
        } else {
            // Stored only after the server accepted the change, so on failure the old password
            // stays in place for later authentication.
            controllerService.setCurrentUserPassword(newPass, false);
        }
    }else{
		Debug.e("TBookingClient.processChangeUserPassword: Unexpected response structure: "+response);
		error=controllerService.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	controllerService.getUsageStatsManager().trackEvent("Request - Change password", trackingData);
	return error;
}

/**
 * Sends new profile values for user, keeping its additional info and device token. On success the
 * server's answer is copied back into user without touching authorizations, cards, favourites or
 * payment profiles. _syncUserData then stores the password carried in the response.
 */
@Override
public String processUpdateUserData(User user, Context ctx, String name, String surname, String mail, String phone, String prefix, String pass) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;

	Object response=null;
	UserDataBean reqData=new UserDataBean();
	reqData.id=user.getId();
	reqData.emailUser=mail;
	reqData.mobileNumber=phone;
	reqData.mobileNumberPrefix=PhoneUtils.getPhonePrefixAsNumber(prefix);
	reqData.password=pass;
	reqData.name=name;
	reqData.surname=surname;
	reqData.additionalInfo=user.getAdditionalInfo();
	// The device token goes out with every profile update, so an update does not drop it on the
	// server.
	reqData.deviceTokenAndroid=user.getGCMRegistrationId();
		
	Exception ex=null;
	try {
		response=_processRequest(TRequest.newPutRequest(_getUserUpdateURI(ctx, user.getId()), JSONUtils.writeBean(reqData), new DefaultResponseBeanParser(UserCreationResponseBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processUpdateUserData: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof UserCreationResponseBean) {
            UserCreationResponseBean usrResp=(UserCreationResponseBean)response;
            // A good meta alone is not enough; the reply must carry a user with a non-zero id.
            if (processMeta(usrResp.meta, trackingData) && usrResp.response!=null && usrResp.response.user!=null && usrResp.response.user.id!=0) {
                _syncUserData(usrResp.response.user, user, controllerService, false);
            } else {
                Debug.e("TBookingClient.processUpdateUserData: Response contains no user data: "+usrResp);
                error=ctx.getString(R.string.tbooking_error_serverError);
                trackingData.put("Response", "[Error]-JSON-No user data");
            }
        }else{
			Debug.e("TBookingClient.processUpdateUserData: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	controllerService.getUsageStatsManager().trackEvent("Request - Update User", trackingData);
	if(ex!=null)
		throw ex;
	else
		return error;
}

/**
 * Pushes the stored user data with the given password and the current device token, under the
 * given API token or, when that is null, the session's. Returns false on any failure, with no
 * message. Authorizations, cards and favourites on user are left as they were.
 */
@Override
public boolean processUpdateUserData(Context ctx, User user, String pass, String authToken) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	boolean succ=false;

	Object response=null;
	UserDataBean reqData=new UserDataBean();
	reqData.id=user.getId();
	reqData.emailUser=user.getEmail();
	reqData.mobileNumber=user.getPhone();
	reqData.mobileNumberPrefix=PhoneUtils.getPhonePrefixAsNumber(user.getPhonePrefix());
	reqData.password=pass;
	reqData.name=user.getName();
	reqData.surname=user.getSurname();
	reqData.additionalInfo=user.getAdditionalInfo();
	reqData.deviceTokenAndroid=user.getGCMRegistrationId();
		
	Exception ex=null;
	try {
		TRequest request=TRequest.newPutRequest(_getUserUpdateURI(ctx, user.getId()), JSONUtils.writeBean(reqData), new DefaultResponseBeanParser(UserCreationResponseBean.class));
		// With an explicit token, the session's token is bypassed and firstAttempt is true. A 401
		// then makes _processRequest re-authenticate the session and retry once with the token it
		// gets.
		response=authToken==null?_processRequest(request, trackingData):_processRequest(request, trackingData, authToken, true);
		if(response==null) {
			Debug.e("TBookingClient.processUpdateUserData: No response");
		}else if(response instanceof UserCreationResponseBean) {
            UserCreationResponseBean usrResp=(UserCreationResponseBean)response;
            if (processMeta(usrResp.meta, trackingData) && usrResp.response!=null && usrResp.response.user!=null && usrResp.response.user.id!=0) {
                // Only a still-current user is stored: logout sends its captured user after wiping the session.
                if (user == controllerService.getCurrentUser())
                    _syncUserData(usrResp.response.user, user, controllerService,false);
                succ = true;
            } else {
                Debug.e("TBookingClient.processUpdateUserData: Response contains no user data: "+usrResp);
                trackingData.put("Response", "[Error]-JSON-No user data");
            }
        }else{
			Debug.e("TBookingClient.processUpdateUserData: Unexpected response structure: "+response);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	// An empty device token marks this call as a logout; the only effect here is the name of the
	// tracked event.
	if(ValidationUtils.isEmpty(reqData.deviceTokenAndroid))
		controllerService.getUsageStatsManager().trackEvent("Request - Logout User", trackingData);
	else
		controllerService.getUsageStatsManager().trackEvent("Request - Update token", trackingData);
	if(ex!=null)
		throw ex;
	else
		return succ;
}

/**
 * Copies a server user record onto userObj, stores it, then stores the password from the record.
 * With updateAuthsCardsAndFavs, authorizations, cards, favourites and payment profiles are
 * replaced as well, and a list missing from the response clears the local one.
 */
private void _syncUserData(UserDataBean userData, User userObj, ControllerService service, boolean updateAuthsCardsAndFavs) {
	userObj.setId(userData.id);
	if(userData.isMobileNumberVerified!=null)
		userObj.setValidated(userData.isMobileNumberVerified);
	userObj.setAdditionalInfo(userData.additionalInfo);
	userObj.setEmail(userData.emailUser);
	userObj.setPhone(userData.mobileNumber);
	// The prefix comes back as a number and is rebuilt with a leading plus; a prefix of 34 becomes
	// "+34".
	userObj.setPhonePrefix("+"+userData.mobileNumberPrefix);
	userObj.setName(userData.name);
	userObj.setSurname(userData.surname);
	userObj.setGCMRegistrationId(userData.deviceTokenAndroid);
	if(updateAuthsCardsAndFavs){
		// Authorizations are always replaced, and null or empty input becomes null through
		// _buildAuthorizations.
		userObj.setAuthorizations(_buildAuthorizations(userData.authorizations));
		// _buildCards turns an empty array into null too, so both a missing and an empty card list
		// leave the user with null cards.
		if(userData.cards!=null)
			userObj.setCards(_buildCards(userData.cards));
		else
			userObj.setCards(null);
		if(userData.favourites!=null)
			userObj.setFavAddresses(_buildFavAddresses(userData.favourites));
		else
			userObj.setFavAddresses(null);
		if(userData.profiles!=null)
			userObj.setPaymentProfiles(_buildPaymentProfiles(userData.profiles));
		else
			userObj.setPaymentProfiles(null);
	}
	service.updateCurrentUserData(userObj);
	service.setCurrentUserPassword(userData.password, false);
}

/**
 * Null input gives null, and an empty array gives an empty array, so "no data" and "no profiles"
 * stay distinct for the user.
 */
private PaymentProfile[] _buildPaymentProfiles(PaymentProfileBean[] beans){
	PaymentProfile[] profiles=null;
	if(beans!=null) {
        if (beans.length == 0)
            profiles = new PaymentProfile[0];
        else {
            ArrayList<PaymentProfile> arr = new ArrayList<PaymentProfile>(beans.length);
            for (int i = 0; i < beans.length; i++) {
                PaymentProfileBean ppb = beans[i];
                PaymentProfile profile = new PaymentProfile();
                profile.setId(ppb.id);
                profile.setName(ppb.title);
                profile.setSubtitle(ppb.description);
                profile.setIconURL(ppb.iconURL);
                profile.setIdCard(ppb.idCard);
                profile.setPaymentMethodId(ppb.paymentMethod);
                profile.setStatus(ppb.status);
                profile.setIdCompany(ppb.idCompany);
                // Cab booking defaults to enabled when isCarHailing is missing. Parking and car
                // pooling default to disabled.
                profile.setEnableCabBooking(ppb.isCarHailing == null ? true : ppb.isCarHailing.booleanValue());
                profile.setEnableParkingBooking(ppb.isParking == null ? false : ppb.isParking.booleanValue());
                profile.setEnableCarPooling(ppb.isCarPooling == null ? false : ppb.isCarPooling.booleanValue());
                profile.setProfilePaymentMethods(_buildProfilePaymentMethods(ppb.paymentMethods));
                arr.add(profile);
            }
            profiles = (PaymentProfile[]) arr.toArray(new PaymentProfile[arr.size()]);
        }
    }
	return profiles;
}

/**
 * Null input gives null and an empty array gives an empty array. A missing card id becomes 0 and a
 * missing default flag becomes false.
 */
private ProfilePaymentMethod[] _buildProfilePaymentMethods(PaymentMethodDescriptorBean[] beans){
	ProfilePaymentMethod[] arr=null;
	if(beans!=null){
		ArrayList<ProfilePaymentMethod> arrList=new ArrayList<ProfilePaymentMethod>(beans.length);
		for(int i=0;i<beans.length;i++){
			PaymentMethodDescriptorBean pmdb=beans[i];
			ProfilePaymentMethod ppm=new ProfilePaymentMethod();
			ppm.setId(pmdb.id);
			ppm.setName(pmdb.name);
			ppm.setDescription(pmdb.description);
			ppm.setIconURL(pmdb.iconURL);
			// A card id of 0 cannot match in _findProfilePaymentMethodForCard, because
			// processAddCard only looks up card ids above zero.
			ppm.setIdCard(pmdb.idCard==null?0:pmdb.idCard.longValue());
			ppm.setDefault(pmdb.isDefault==null?false:pmdb.isDefault.booleanValue());
			arrList.add(ppm);
		}
		arr=(ProfilePaymentMethod[])arrList.toArray(new ProfilePaymentMethod[arrList.size()]);
	}
	return arr;
}

/**
 * Builds favourites from server beans; null or empty input gives null.
 */
private FavAddress[] _buildFavAddresses(FavAddressBean[] beans){
	FavAddress[] favAddresses=null;
	if(beans!=null && beans.length > 0){
		ArrayList<FavAddress> favAddsAsList=new ArrayList<FavAddress>(beans.length);
		for(int i=0;i<beans.length;i++){
			FavAddressBean bean=beans[i];
			// Entries without an id or address text, or placed at exactly 0,0, are dropped. The
			// returned array can therefore be shorter than the input, or even empty.
			if(bean.id==null || (bean.lat==0&&bean.lon==0) || bean.addressField==null)
				continue;
			FavAddress fa=new FavAddress();
			fa.setAddress(bean.addressField);
			fa.setAlias(bean.alias);
			fa.setId(bean.id);
			fa.setLat(bean.lat);
			fa.setLon(bean.lon);
			favAddsAsList.add(fa);
		}
		favAddresses=(FavAddress[])favAddsAsList.toArray(new FavAddress[favAddsAsList.size()]);
	}
	return favAddresses;
}

/**
 * One CreditCard per bean, in order; null or empty input gives null.
 */
private CreditCard[] _buildCards(CardResponseBean[] beans){
	CreditCard[] creditCards=null;
	if(beans!=null && beans.length>0){
		creditCards=new CreditCard[beans.length];
		for(int i=0;i<beans.length;i++){
			CardResponseBean creditCard=beans[i];
			CreditCard cc=new CreditCard(creditCard.cardId, creditCard.brand, creditCard.alias,creditCard.hint);
			cc.setCustomerId(creditCard.customerId);
			cc.setId(creditCard.id);
			cc.setType(creditCard.type);
			creditCards[i]=cc;
		}
	}
	return creditCards;
}

/**
 * GETs the full user record with the session token, copies all of it into u, including
 * authorizations, cards, favourites and payment profiles, and stores u. Most successful writes in
 * this class call it afterwards and ignore its returned message.
 */
@Override
public String processRefreshUserData(User u, Context ctx) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;

	Object response=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(0);
	// It uses the same endpoint as processUserLogin, but through the session-credentials overload,
	// so the stored email and password are used if a token must be fetched.
	response=_processRequest(TRequest.newGetRequest(_getLoginURI(ctx), pars, new DefaultResponseBeanParser(UserCreationResponseBean.class)), trackingData);
	if(response==null) {
		Debug.e("TBookingClient.processRefreshUserData: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof UserCreationResponseBean) {
        UserCreationResponseBean usrResp=(UserCreationResponseBean)response;
        if (processMeta(usrResp.meta, trackingData) && usrResp.response!=null && usrResp.response.user!=null && usrResp.response.user.id!=0) {
            _syncUserData(usrResp.response.user, u, controllerService,true);
            controllerService.updateCurrentUserData(u);
        } else {
            Debug.e("TBookingClient.processRefreshUserData: Response contains no user data: "+usrResp);
            error=ctx.getString(R.string.tbooking_error_badLogin);
            trackingData.put("Response", "[Error]-JSON-No user data");
        }
    }else{
		Debug.e("TBookingClient.processRefreshUserData: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	// Tracked under the same event name as a login.
	controllerService.getUsageStatsManager().trackEvent("Request - Login", trackingData);
	return error;
}

/**
 * Asks the server to resend authorization info. On a failed meta, the server's error message is
 * preferred over the generic server error.
 */
@Override
public String requestResendAuthCode(String authCode, Context ctx) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;
	
	Object response=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(1);
	// The authCode value goes out under the authorizationEmail parameter name.
	pars.add(new NameValuePair(PARAM_RESENDAUTHCODE_EMAIL, authCode));
	response=_processRequest(TRequest.newGetRequest(_getResendAuthCodeURI(ctx), pars, new DefaultResponseBeanParser(SimpleResponseBean.class)), trackingData);
	if(response==null) {
		Debug.e("TBookingClient.requestResendAuthCode: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof SimpleResponseBean) {
        SimpleResponseBean usrResp=(SimpleResponseBean)response;
        if (!processMeta(usrResp.meta, trackingData)) {
            Debug.e("TBookingClient.requestResendAuthCode: Error response: " + usrResp);
            if (usrResp != null && usrResp.meta != null && ValidationUtils.isNoEmpty(usrResp.meta.errorMessage))
                error = usrResp.meta.errorMessage;
            else
                error = ctx.getString(R.string.tbooking_error_serverError);
        }
    }else{
		Debug.e("TBookingClient.requestResendAuthCode: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	controllerService.getUsageStatsManager().trackEvent("Request - Send authorization info email", trackingData);
	return error;
}

/**
 * First step of a booking: posts the booking with status VALIDATED to get a server id and the
 * priced options. On success, b gets the id and server fields, then either product types under the
 * v2 bookings API or fleet offers otherwise. Either list replaces the previous one, and is null
 * when none came back. Intercom and usage events fire only on success.
 */
@Override
public String processPreBooking(Booking b, User u, Context ctx) throws Exception {

	HashMap<String,String> trackingData=new HashMap<String,String>(4);
	// A pickup timestamp of 0 means "as soon as possible" throughout this class; such bookings
	// send asap instead of a start time.
	trackingData.put("Asap", b.getPickupTS()==0?"YES":"NO");
	trackingData.put("Payment method id", Integer.toString(b.getPaymentMethod()));
	trackingData.put("Payment method alias", _getPMName(ctx, b));

	BookingBean bean=new BookingBean();
	bean.destination=_buildAddressBean(b.getDestination());
	bean.entryChannel=APP_ENTRY_CHANNEL;
	bean.idUser=u.getId();
	bean.origin=_buildAddressBean(b.getPickup());
	// The profile id is sent only when above zero and otherwise left unset.
	if(b.getPaymentProfileId()>0)
		bean.idUserPaymentProfile=b.getPaymentProfileId();
	bean.paymentMethod=b.getPaymentMethod();
	bean.idCard=b.getBankCardId();
	if(b.getAuthorization()!=null)
		bean.idAuthorization=b.getAuthorization().getId();
	bean.status=BOOKING_STATE_VALIDATED;
	if(b.getPickupTS()==0) {
        bean.asap=Boolean.TRUE;
    } else {
        // Written as dd/MM/yyyy HH:mm in the device's default time zone.
        bean.timeBookingStart=_formatPickupTime(b.getPickupTS());
    }

	String error=null;
    Exception ex=null;
	try {
	    PreBookingRequestBean reqBean=new PreBookingRequestBean();
	    reqBean.booking=bean;
		Object response=_processRequest(TRequest.newPostRequest(_getBookingCreationURI(ctx), JSONUtils.writeBean(reqBean), new DefaultResponseBeanParser(PreBookingResponseWrapperBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processPreBooking: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof PreBookingResponseWrapperBean) {
            PreBookingResponseWrapperBean usrResp=(PreBookingResponseWrapperBean)response;
            // A zero service id counts as failure even when the meta is good.
            if(processMeta(usrResp.meta,trackingData) && usrResp.response!=null && usrResp.response.service!=null && usrResp.response.service.id!=0){
                BookingBean json=usrResp.response.service;
                b.setId(json.id);
                _buildBooking(json, u, b);
                // Parse offers and add it to the booking
                if(AppCustomization.get(ctx).useBookingsAPIV2()) {
                    ProductTypeBean[] ptypesBean = usrResp.response.productTypes;
                    ProductType[] ptypes = null;
                    if (ptypesBean != null && ptypesBean.length > 0) {
                        ptypes = new ProductType[ptypesBean.length];
                        for (int i = 0; i < ptypes.length; i++)
                            ptypes[i] = _parseProductType(ptypesBean[i]);
                    }
                    b.setProductTypes(ptypes);
                }else {
                    FleetBookingOfferBean[] fleets = usrResp.response.fleets;
                    FleetBookingOffer[] fboff = null;
                    if (fleets != null && fleets.length > 0) {
                        fboff = new FleetBookingOffer[fleets.length];
                        for (int i = 0; i < fboff.length; i++)
                            fboff[i] = _parseFleetOffer(fleets[i]);
                    }
                    b.setFleetOffers(fboff);
                }
            }else{
                Debug.e("TBookingClient.processPreBooking: Response contains no booking data: "+usrResp);
                // The server's own message is shown when present, otherwise the generic
                // bad-booking text.
                if(usrResp.meta!=null && ValidationUtils.isNoEmpty(usrResp.meta.errorMessage))
                    error=usrResp.meta.errorMessage;
                else
                    error=ctx.getString(R.string.tbooking_error_badBooking);
                trackingData.put("Response", "[Error]-JSON-No booking data");
            }
        }else{
			Debug.e("TBookingClient.processPreBooking: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else {
		if(error==null) {
            controllerService.getIntercomManager().onEventCreateBooking(b);
			controllerService.getUsageStatsManager().trackEvent("Request - Create Booking", trackingData);
        }
		return error;
	}
}

/**
 * Maps a product type bean to the model. A missing available flag counts as available and a
 * missing id as 0. A notification is built only when the bean has one.
 */
private ProductType _parseProductType(ProductTypeBean bean) {
    ProductType ret = new ProductType();
    ret.setAvailable(bean.available == null ? true : bean.available);
    ret.setEta(bean.eta);
    ret.setIconUrl(bean.iconUrl);
    ret.setId(bean.id == null ? 0 : bean.id);
    ret.setName(bean.name);
    ret.setPrice(bean.price);
    ret.setDescription(bean.description);
    ret.setTimeBookingStart(bean.timeBookingStart);
    ret.setExternalBookingUrl(bean.externalBookingUrl);
    ret.setExternalBookingLabelTitle(bean.externalBookingLabelTitle);
    ret.setExternalBookingLabelSubtitle(bean.externalBookingLabelSubtitle);
    if (bean.notification != null) {
        BookingNotification bn = new BookingNotification();
        bn.setMessage(bean.notification.message);
        bn.setColor(bean.notification.color);
        ret.setNotification(bn);
    }
    return ret;
}

/**
 * The tracked payment label is the authorization alias for business bookings and the payment
 * method's display name otherwise.
 */
private String _getPMName(Context ctx, Booking b){
	if(b.getAuthorization()==null)
		return PaymentMethods.getPMName(ctx, b.getPaymentMethod());
	else
		return b.getAuthorization().getAlias();
}

/**
 * Confirms a pre-booking by PUTting it with status REQUESTED to the update endpoint for its id. On
 * success, b is refreshed from the reply and the user is refreshed too, with any error there
 * ignored. If the server answers 404 with the exact "no service unborn" detail, this runs
 * processPreBooking and then this method once more. b's no-retry flag guards that path, so the
 * chain stops after one retry.
 */
@Override
public String processBooking(Booking b, User u, Context ctx) throws Exception {

	HashMap<String,String> trackingData=new HashMap<String,String>(5);
    trackingData.put("Asap", b.getPickupTS() == 0 ? "YES" : "NO");
    trackingData.put("Payment method id", Integer.toString(b.getPaymentMethod()));
    trackingData.put("Payment method alias", _getPMName(ctx, b));

	// The same body builder serves processBookingEdition, so changes to it affect both
	// confirmation and editing.
	BookingRequestBean bean=_buildBookingBean(b, u);

	String error=null;
	Exception ex=null;
	try {
		Object response=_processRequest(TRequest.newPutRequest(_getBookingUpdateURI(ctx, b.getId()), JSONUtils.writeBean(bean), new DefaultResponseBeanParser(BookingResponseWrapperBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processBooking: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof BookingResponseWrapperBean) {
            BookingResponseWrapperBean usrResp=(BookingResponseWrapperBean)response;
            if(processMeta(usrResp.meta,trackingData) && usrResp.response!=null && usrResp.response.service!=null){
                b.setId(usrResp.response.service.id);
                _buildBooking(usrResp.response.service, u, b);
                // The refresh is best effort; any exception it throws is dropped so the confirmed
                // booking is still reported as a success.
                try{
                    processRefreshUserData(u, ctx);
                }catch(Exception ex2){}
            }else{
                Debug.e("TBookingClient.processBooking: Response contains no booking data: "+usrResp);
                // Any other 404, or other error text, falls through to the normal error handling
                // below.
                if(usrResp.meta!=null && usrResp.meta.code==404 && "There is no service unborn with this id".equals(usrResp.meta.errorDetail)) {
                    // The pre-booking expired on the server: retry once with a new pre-booking
                    Debug.w("TBookingClient.processBooking: Server timeout between pre-booking and booking...");
                    if(!b.isFlagAsNotRetryToSend()) {
                        Debug.w("TBookingClient.processBooking: ...Sending new pre-booking");
                        // Set before retrying. Nothing in this class clears it, so a later
                        // processBooking on the same b will not retry again.
                        b.setflagAsNotRetryToSend(true);
                        error=processPreBooking(b, u, ctx);
                        if(error==null){
                            error=processBooking(b, u, ctx);
                        }
                        return error;
                    }else{
                        Debug.w("TBookingClient.processBooking: ...No auto-retry allowed");
                        error=usrResp.meta.errorMessage;
                    }
                }
                if(usrResp.meta!=null && ValidationUtils.isNoEmpty(usrResp.meta.errorMessage))
                    error=usrResp.meta.errorMessage;
                else
                    error=ctx.getString(R.string.tbooking_error_badBooking);
                trackingData.put("Response", "[Error]-JSON-No booking data");
            }
        }else{
			Debug.e("TBookingClient.processBooking: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else {
		if(error==null) {
            controllerService.getIntercomManager().onEventConfirmBooking(b);
			controllerService.getUsageStatsManager().trackEvent("Request - Confirm Booking", trackingData);
        }
		return error;
	}
}

/**
 * Builds the PUT body used by processBooking and processBookingEdition. It carries status
 * REQUESTED, the selected product type, the shared flag, passenger data, booking breaks with the
 * user's values, and the comments as a single message. A null selected product type and null
 * passenger fields are left out.
 */
private BookingRequestBean _buildBookingBean(Booking b, User u) {
	BookingRequestBean reqBean=new BookingRequestBean();
	BookingBean bean=new BookingBean();

    bean.id = b.getId();
    bean.destination = _buildAddressBean(b.getDestination());
    bean.entryChannel = APP_ENTRY_CHANNEL;
    bean.idUser = u.getId();
    bean.origin = _buildAddressBean(b.getPickup());
	if(b.getSelectedProductTypeId()!=null)
		bean.idSelectedProductType=b.getSelectedProductTypeId();
    if (b.getPaymentProfileId() > 0)
        bean.idUserPaymentProfile = b.getPaymentProfileId();
	if(b.isShared()){
		bean.shared=Boolean.TRUE;
	}
	bean.paymentMethod = b.getPaymentMethod();
    bean.idCard = b.getBankCardId();
    if (b.getAuthorization() != null)
        bean.idAuthorization = b.getAuthorization().getId();
    bean.status = BOOKING_STATE_REQUESTED;
    if (b.getPickupTS() == 0) {
        bean.asap=Boolean.TRUE;
    } else {
        bean.timeBookingStart = _formatPickupTime(b.getPickupTS());
    }
	if(b.getPassengerName()!=null)
		bean.passengerName=b.getPassengerName();
	if(b.getPhoneNumberPassenger()!=null)
		bean.phoneNumberPassenger=b.getPhoneNumberPassenger();
		
	BookingBreak[] bbs=b.getBookingBreaks();
	// Booking breaks are sent with the values the user entered. The mandatory flag goes back as 1
	// or 0, the form _buildBookingBreaks reads.
	if(bbs!=null && bbs.length>0){
		BookingBreakBean[] bbsBean=new BookingBreakBean[bbs.length];
		for(int i=0;i<bbsBean.length;i++){
			BookingBreak bb=bbs[i];
			BookingBreakBean bbb=new BookingBreakBean();
			bbb.id=bb.getId();
			bbb.order=bb.getOrder();
			bbb.list=bb.getValuesList();
			bbb.mandatory=bb.isMandatory()?1:0;
			bbb.regex=bb.getRegex();
			bbb.title=bb.getTitle();
			bbb.value=bb.getValue();
			bbb.filter=bb.getFilter();
			bbsBean[i]=bbb;
		}
		bean.bookingBreaks=bbsBean;
	}
	
	// Replaces the value chosen in the branch above with the booking's own formatted pickup time,
	// so that string, null included, is what goes out.
	bean.timeBookingStart=b.getFormattedPickupTime();
	// Comments go as a message with sender 60 and type 22, the same pair _findUserComments looks
	// for when a booking is read back.
	ArrayList<BookingMessageBean> messages=new ArrayList<BookingMessageBean>(2);
	if(ValidationUtils.isNoEmpty(b.getComments())) {
		BookingMessageBean msg=new BookingMessageBean();
		msg.id=0L;
		msg.idService=b.getId();
		msg.idSupplier=0L;
		msg.readers = "60";
		msg.sender = 60;
		msg.timestampCreated=System.currentTimeMillis();
		msg.message=b.getComments();
	    msg.type=22;
	    msg.status=0;
		messages.add(msg);
	}
	// The messages field stays unset when there are no comments.
	if(messages.size()>0)
		reqBean.messages=(BookingMessageBean[])messages.toArray(new BookingMessageBean[messages.size()]);
		
	reqBean.booking=bean;
	return reqBean;
}

/**
 * Sends the same body as processBooking to the edit endpoint and refreshes b from the reply. It
 * does no retry, no user refresh and tracks no usage event.
 */
@Override
public String processBookingEdition(Booking b, User u, Context ctx) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(2);
	BookingRequestBean bean=_buildBookingBean(b, u);
	String error=null;
	Exception ex=null;
	try {
		Object response=_processRequest(TRequest.newPutRequest(_getBookingEditURI(ctx, b.getId()), JSONUtils.writeBean(bean), new DefaultResponseBeanParser(BookingResponseWrapperBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processBookingEdition: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof BookingResponseWrapperBean) {
            BookingResponseWrapperBean usrResp=(BookingResponseWrapperBean)response;
            if(processMeta(usrResp.meta,trackingData) && usrResp.response!=null && usrResp.response.service!=null){
                b.setId(usrResp.response.service.id);
                _buildBooking(usrResp.response.service, u, b);
            }else{
                Debug.e("TBookingClient.processBookingEdition: Response contains no booking data: "+usrResp);
                if(usrResp.meta!=null && ValidationUtils.isNoEmpty(usrResp.meta.errorMessage))
                    error=usrResp.meta.errorMessage;
                else
                    error=ctx.getString(R.string.tbooking_error_badBooking);
                trackingData.put("Response", "[Error]-JSON-No booking data");
            }
        }else{
			Debug.e("TBookingClient.processBookingEdition: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else
		return error;
}

/**
 * Cancels by PUTting the booking with status CANCELLED_BY_USER to the update endpoint, with the
 * rationale attached as a message when one is given. Any accepted meta marks b cancelled locally;
 * the reply's booking data is not read.
 */
@Override
public String processCancelBooking(Booking b, User u, String cancelRationale, Context ctx) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	BookingRequestBean bean=new BookingRequestBean();
	BookingBean bbean=new BookingBean();
	bbean.id=b.getId();
	bbean.destination=_buildAddressBean(b.getDestination());
	bbean.entryChannel=APP_ENTRY_CHANNEL;
	bbean.idUser=u.getId();
	bbean.origin=_buildAddressBean(b.getPickup());

	if(b.getPaymentProfileId()>0)
		bbean.idUserPaymentProfile=b.getPaymentProfileId();
		
	bbean.paymentMethod=b.getPaymentMethod();
	bbean.idCard=b.getBankCardId();
	if(b.getAuthorization()!=null)
		bbean.idAuthorization=b.getAuthorization().getId();
	bbean.status=BOOKING_STATE_CANCELLED_BY_USER;
	if(b.getSelectedProductTypeId()!=null){
		bbean.idSelectedProductType=b.getSelectedProductTypeId();
	}else{
		// A missing product type is sent as 0 rather than left out.
		bbean.idSelectedProductType=0L;
	}
	if(b.getPickupTS()==0) {
        bbean.asap=Boolean.TRUE;
    } else {
        bbean.timeBookingStart=_formatPickupTime(b.getPickupTS());
    }
	// As in _buildBookingBean, the booking's formatted pickup time replaces what the branch above
	// set.
	bbean.timeBookingStart=b.getFormattedPickupTime();
	if(ValidationUtils.isNoEmpty(cancelRationale)){
		ArrayList<BookingMessageBean> messages=new ArrayList<BookingMessageBean>(1);
		BookingMessageBean msg=new BookingMessageBean();
		msg.id=0L;
		msg.idService=b.getId();
		msg.idSupplier=0L;
		// Unlike the comment message in _buildBookingBean, the readers field lists four values
		// here.
		msg.readers = "60,70,80,90";
		msg.sender = 60;
		msg.timestampCreated=System.currentTimeMillis();
		msg.message=cancelRationale;
		msg.type=22;
		msg.status=0;
		messages.add(msg);
		bean.messages=(BookingMessageBean[])messages.toArray(new BookingMessageBean[messages.size()]);
	}
	bean.booking=bbean;
	
	String error=null;
	Exception ex=null;
	try {
		Object response=_processRequest(TRequest.newPutRequest(_getBookingUpdateURI(ctx, b.getId()), JSONUtils.writeBean(bean), new DefaultResponseBeanParser(BookingResponseWrapperBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processCancelBooking: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof BookingResponseWrapperBean) {
            BookingResponseWrapperBean usrResp=(BookingResponseWrapperBean)response;
            // processMeta returns true for a null meta, so a reply without meta also marks the
            // booking cancelled.
            if(processMeta(usrResp.meta,trackingData)){
                b.setState(Booking.STATE_CANCELLED);
            }else{
                Debug.e("TBookingClient.processCancelBooking: Response has error code: "+usrResp);
                if(usrResp.meta!=null && ValidationUtils.isNoEmpty(usrResp.meta.errorMessage))
                    error=usrResp.meta.errorMessage;
                else
                    error=ctx.getString(R.string.cancelbooking_error_generalErrorProcessingCancelBooking);
            }
        }else{
			Debug.e("TBookingClient.processCancelBooking: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else {
		if(error==null) {
            controllerService.getIntercomManager().onEventCancelBooking(b);
			controllerService.getUsageStatsManager().trackEvent("Request - Cancel Booking", trackingData);
        }
		return error;
	}
}

/**
 * DELETEs the parking booking by its id. On success, its status is set to -1 and it is marked not
 * cancellable locally. The server message or a generic cancel error is returned on failure.
 */
@Override
public String processCancelParkingBooking(ParkingBooking b, Context ctx, String tag) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;
	Exception ex=null;
	try {
		Object response=_processRequest(TRequest.newDeleteRequest(_getCancelParkingBookingURI(ctx, b.getId()), new DefaultResponseBeanParser(CancelParkingBookingResponseWrapperBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.processCancelParkingBooking: No response");
			error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
		}else if(response instanceof CancelParkingBookingResponseWrapperBean) {
            CancelParkingBookingResponseWrapperBean usrResp=(CancelParkingBookingResponseWrapperBean)response;
            if(processMeta(usrResp.meta,trackingData)){
            	b.setStatus(-1);
            	b.setCancellable(false);
            }else{
                Debug.e("TBookingClient.processCancelParkingBooking: Response has error code: "+usrResp);
                if(usrResp.meta!=null && ValidationUtils.isNoEmpty(usrResp.meta.errorMessage))
                    error=usrResp.meta.errorMessage;
                else
                    error=ctx.getString(R.string.cancelbooking_error_generalErrorProcessingCancelBooking);
            }
        }else{
			Debug.e("TBookingClient.processCancelParkingBooking: Unexpected response structure: "+response);
			error=ctx.getString(R.string.tbooking_error_serverError);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else {
		if(error==null) {
			controllerService.getIntercomManager().onEventCancelParkingBooking(b);
			controllerService.getUsageStatsManager().trackEvent("Request - Cancel Parking Booking", trackingData);
		}
		return error;
	}
}

/**
 * Lists the user's bookings. Under the v2 API, it reads historic ones when getIn2WeeksRangeOld is
 * true and active ones otherwise. The older API uses one user-scoped endpoint for both. Returns
 * null when there are none, and throws an Exception carrying the message on any failure.
 */
@Override
public ArrayList<Booking>  getLastBookings(User u, Context ctx, boolean getIn2WeeksRangeOld) throws Exception {
	String error=null;
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	Object response=null;
	ArrayList<Booking> bookings=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(0);
	response=_processRequest(TRequest.newGetRequest(_getLastBookingsURI(ctx, u.getId(), getIn2WeeksRangeOld), pars, new DefaultResponseBeanParser(BookingListResponseWrapperBean.class)), trackingData);
	if(response==null) {
		Debug.e("TBookingClient.getLastBookings: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof BookingListResponseWrapperBean) {
        BookingListResponseWrapperBean usrResp=(BookingListResponseWrapperBean)response;
        if(processMeta(usrResp.meta,trackingData)){
            // The list is read from services; bookings is read only when services is missing or
            // empty.
            BookingBean[] bArr=usrResp.response==null?null:usrResp.response.services;
            if(bArr==null || bArr.length==0)
                bArr=usrResp.response==null?null:usrResp.response.bookings;
            if(bArr!=null && bArr.length>0){
                bookings=new ArrayList<Booking>(bArr.length);
                for(int i=0;i<bArr.length;i++){
                    Booking b=new Booking();
                    _buildBooking(bArr[i], u, b);
                    bookings.add(b);
                }
            }
        }else{
            Debug.e("TBookingClient.getLastBookings: Response contains no data: "+usrResp);
            error="Response bad code";
        }
    }else{
		Debug.e("TBookingClient.getLastBookings: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	controllerService.getUsageStatsManager().trackEvent(getIn2WeeksRangeOld?"Request - Get Bookings":"Request - Get Active bookings", trackingData);
	// Unlike the write operations, failures here surface as a thrown Exception rather than a
	// returned message.
	if(error==null)
		return bookings;
	else
		throw new Exception(error);
}

/**
 * Fetches one booking and fills bookingObj, or a new Booking when that is null. Beyond
 * _buildBooking, it sets the external fleet id from the nested fleet, copies the pickup time into
 * the fleet pickup field, and restores the user's comments from the messages. Throws when the
 * reply has no booking.
 */
@Override
public Booking getBookingDetails(User user, Booking bookingObj, long bookingId, Context ctx, boolean forFleet, boolean getAsHistoric) throws Exception {
    Object response=null;
    String error=null;
    Booking ret=null;
    HashMap<String,String> trackingData=new HashMap<String,String>(1);
    ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(0);
    // full is passed as true, so on the older API this call picks the full details template and
    // never the simple one.
    response=_processRequest(TRequest.newGetRequest(_getBookingDetailsURI(ctx,bookingId,true,getAsHistoric),pars, new DefaultResponseBeanParser(BookingDetailsResponseWrapperBean.class)), trackingData);
    if(response==null) {
        Debug.e("TBookingClient.getBookingDetails: No response");
        error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
    }else if(response instanceof BookingDetailsResponseWrapperBean) {
        BookingDetailsResponseWrapperBean usrResp=(BookingDetailsResponseWrapperBean)response;
        if (processMeta(usrResp.meta, trackingData)) {
            BookingDetailsBean bdb = usrResp.response == null ? null : usrResp.response.service;
            if (bdb != null) {
                ret = bookingObj == null ? new Booking() : bookingObj;
                _buildBooking(bdb, user, ret);
                if (bdb.fleet != null) {
                    // A fleet without an external id sets 0, overriding the value _buildBooking
                    // took from idSupplierFleet.
                    ret.setExternalFleetId(bdb.fleet.idExternal == null ? 0 : bdb.fleet.idExternal.intValue());
                }
                ret.setFormattedPickupTime(bdb.timeBookingStart);
                // Runs after _buildBooking, so it copies the pickup time just derived from the
                // reply, which is 0 for asap bookings.
                ret.setFleetPickupTS(ret.getPickupTS());
                // This is null when no message matches, which clears any comments b held before.
                ret.setComments(_findUserComments(bdb.messages));
            } else {
                error = "No booking";
            }
        } else {
            Debug.e("TBookingClient.getBookingDetails: Response contains no data: "+usrResp);
            error="Response bad code";
        }
    }else{
        Debug.e("TBookingClient.getBookingDetails: Unexpected response structure: "+response);
        error=ctx.getString(R.string.tbooking_error_serverError);
        trackingData.put("Response", "[Error]-Unexpected JSON structure");
    }
    controllerService.getUsageStatsManager().trackEvent("Request - Get booking details", trackingData);
    if(error==null)
        return ret;
    else
        throw new Exception(error);
}

/**
 * Returns the text of the first message with sender 60 and type 22. Returns null when no message
 * matches or messages is null.
 */
private String _findUserComments(BookingMessageBean[] messages) {
	boolean userMsgFound=false;
	String ret=null;
	if(messages!=null){
		for(int i=0;!userMsgFound && i<messages.length;i++){
			BookingMessageBean msg=messages[i];
			// First general message sent by the user
			if(msg.sender==60 && msg.type==22){
				ret=msg.message;
				userMsgFound=true;
			}
		}
	}
	return ret;
}

/**
 * Copies a server booking bean into b. Creation and pickup timestamps come from
 * timeBookingStartTimestamp when it is positive, else from parsing timeBookingStart with
 * DATEFORMAT, else 0. None of that runs while the status is VALIDATED, so a pre-booking keeps the
 * pickup time it was created with. Fields that are null in the bean are mostly skipped, but id,
 * card, payment method, timezone, car description and product type are copied as they are.
 */
private void _buildBooking(BaseBookingBean bean, User u, Booking b){
	// The authorization is attached only if the user holds one with the same id. Otherwise b keeps
	// whatever authorization it had.
	if(bean.idAuthorization!=null && bean.idAuthorization>0){
		// Not all authorizations are accessible
		Authorization uAut=null; 
		Authorization auts[]=u.getAuthorizations();
		if(auts!=null && auts.length>0){
			// The loop keeps a candidate only if its id matches, and stops at the first match.
			for(int i=0;uAut==null && i<auts.length;i++){
				uAut=auts[i];
				if(uAut.getId()!=bean.idAuthorization)
					uAut=null;
			}
		}
		if(uAut!=null)
			b.setAuthorization(uAut);
	}
	if(bean.bookingBreaks!=null && bean.bookingBreaks.length>0)
		b.setBookingBreaks(_buildBookingBreaks(bean.bookingBreaks));
	if(bean.origin!=null){
		// A fresh BookingAddress replaces the previous pickup, so a POI id is kept only when the
		// reply carries one.
		b.setPickup(new BookingAddress(bean.origin.addressField, bean.origin.lat, bean.origin.lon));
		if(bean.origin.idPoi!=null)
			b.getPickup().setIdPoi(bean.origin.idPoi);
	}
	if(bean.destination!=null) {
        b.setDestination(new BookingAddress(bean.destination.addressField, bean.destination.lat, bean.destination.lon));
        if(bean.destination.idPoi!=null)
            b.getDestination().setIdPoi(bean.destination.idPoi);
    }
	if(bean.passengerName!=null)
		b.setPassengerName(bean.passengerName);
	if(bean.phoneNumberPassenger!=null)
		b.setPhoneNumberPassenger(bean.phoneNumberPassenger);
	if(bean.operatorEmail!=null)
		b.setPassengerEmail(bean.operatorEmail);
	b.setExternalBookingId(bean.idSupplierService);
    // State is derived from both status and dispatch status; see _T2GenericBookingState.
    b.setState(TBookingClient._T2GenericBookingState(bean.status, bean.statusDispatch));
    if(bean.statusDispatch!=null)
        b.setDispatchStatus(bean.statusDispatch);
    b.setExternalFleetId(bean.idSupplierFleet==null?0:bean.idSupplierFleet.intValue());
    if(bean.shared!=null) {
        b.setShared(bean.shared);
    }
	long createdTS=0;
	// For example, status 10 with a timestamp of 1 700 000 000 000 sets creation and server pickup
	// to that value, and sets pickup to it too unless asap is true.
	if (bean.status != BOOKING_STATE_VALIDATED) {
		long serverPickupTS;
        if(bean.timeBookingStartTimestamp!=null && bean.timeBookingStartTimestamp>0) {
			createdTS = bean.timeBookingStartTimestamp;
			serverPickupTS = bean.timeBookingStartTimestamp;
        }else {
			// Fallback: parse the formatted pickup time
			if( ValidationUtils.isNoEmpty(bean.timeBookingStart)) {
				Debug.w("No pickup ts warning!!. Using fallback!!");
				try {
					// Parsing shares the formatter with _formatPickupTime, hence the lock.
					Date d; synchronized (DATEFORMAT) { d=DATEFORMAT.parse(bean.timeBookingStart); }
					if(d!=null)
						createdTS=d.getTime();
				} catch (Exception ex) {
					Debug.w("Error parsing timeBookingStart ["+bean.timeBookingStart+"] has no ["+DATEFORMAT.toPattern()+"] format",ex);
					// An unparsable string leaves both timestamps at 0.
					createdTS=0;
				}
			}
			serverPickupTS=createdTS;
		}
		b.setCreationTS(createdTS);
		b.setServerPickupTS(serverPickupTS);
	}
	b.setPickupTimezoneName(bean.timeZone);
	b.setAssignedCarDesc(bean.supplierTaxiDescription);
	if(bean.idSupplierTaxi!=null)
		b.setAssignedCarId(bean.idSupplierTaxi.intValue());
	if(bean.statusDispatch!=null)
		b.setDispatchStatus(bean.statusDispatch);
	// Asap bookings are stored with pickup 0, matching how requests mark them.
	if(bean.status!=BOOKING_STATE_VALIDATED){
		if(bean.asap !=null && bean.asap)
			b.setPickupTS(0);
		else
			b.setPickupTS(createdTS);
	}
	if(ValidationUtils.isNoEmpty(bean.phoneNumberSupplier))
		b.setPhoneNumberSupplier(bean.phoneNumberSupplier);
	if(ValidationUtils.isNoEmpty(bean.phoneNumberTaxiDriver))
		b.setPhoneNumberTaxiDriver(bean.phoneNumberTaxiDriver);
	b.setBankCardId(bean.idCard);
	b.setPaymentMethod(bean.paymentMethod);
	b.setId(bean.id);
	// This follows the authorization lookup at the top, so the flag is true whenever b still holds
	// an authorization, whether or not it was found this time.
	b.setBusinessBooking(b.getAuthorization()!=null);
	if(ValidationUtils.isNoEmpty(bean.statusText))
		b.setStatusText(bean.statusText);
	if(ValidationUtils.isNoEmpty(bean.priceCustomerTotalFormatted))
		b.setPriceStr(bean.priceCustomerTotalFormatted);
	if(bean.paymentMethodDescription!=null)
		b.setPaymentMethodDescription(bean.paymentMethodDescription);
	if(bean.paymentMethodIconURL!=null)
		b.setPaymentMethodIconURL(bean.paymentMethodIconURL);
	b.setPickupDescription(bean.pickupDescription);
	b.setFormattedPickupTime(bean.timeBookingStart);
	// The bean's product type id is copied even when null, which clears an earlier selection on b.
	b.setSelectedProductTypeId(bean.idSelectedProductType);
	if(bean.idUserPaymentProfile!=null)
		b.setPaymentProfileId(bean.idUserPaymentProfile.longValue());
	b.setEnableRequestCallFromDriver(bean.canRequestCallFromDriver);
	// Stamped with wall-clock time on every build, including list entries.
	b.setLastSyncTS(System.currentTimeMillis());

}

// Maps the server booking status to the generic booking state
public static int _T2GenericBookingState(int status, Integer dispatchstatus){
	int ret;
	// For example, status 20 with dispatch 3000 gives STATE_DONE, while status 20 with any other
	// or no dispatch status gives STATE_CONFIRMED. Statuses -10, -20 and -40 give STATE_CANCELLED,
	// 30 gives STATE_DONE, and 5, 10, -30 and any unlisted code give STATE_SENT.
	switch (status) {
		case BOOKING_STATE_CANCELLED_BY_USER:
        case BOOKING_STATE_CANCELLED_BY_CALLCNT:
		case BOOKING_STATE_REJECTED:
			ret=Booking.STATE_CANCELLED;
			break;
		case BOOKING_STATE_ASSIGNED:
			if(dispatchstatus!=null && dispatchstatus==3000)
				ret=Booking.STATE_DONE;
			else
				ret=Booking.STATE_CONFIRMED;
			break;
		case BOOKING_STATE_FINISHED:
			ret=Booking.STATE_DONE;
			break;
		case BOOKING_STATE_VALIDATED:
		case BOOKING_STATE_REQUESTED:
		case BOOKING_STATE_ASSIG_PENDING:
		default:
			ret=Booking.STATE_SENT;
			break;
	}
	return ret;
}

/**
 * Chooses the suggested-addresses search under the v2 bookings API and the older POI search
 * otherwise. The older search does not send searchAsDestination or paymentAccountId.
 */
@Override
public GeoCoderResultEntry[] searchPOIs(Context ctx, double lat, double lon, String query,boolean searchAsDestination, long paymentAccountId) throws Exception {
    if(AppCustomization.get(ctx).useBookingsAPIV2())
        return _searchSuggestedAddresses(ctx, lat, lon, query,searchAsDestination,paymentAccountId);
    else
        return _searchPOIsOLD(ctx, lat, lon, query);
}

/**
 * Older POI search near lat and lon, with the query added only when it is not empty. A 404 counts
 * as an empty result and returns null, while other failures throw.
 */
private GeoCoderResultEntry[] _searchPOIsOLD(Context ctx, double lat, double lon, String query) throws Exception {
	GeoCoderResultEntry[] entries=null;
	String error=null;
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	Object response=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(3);
	pars.add(new NameValuePair(PARAM_POIS_LAT, Double.toString(lat)));
	pars.add(new NameValuePair(PARAM_POIS_LON, Double.toString(lon)));
	if(ValidationUtils.isNoEmpty(query))
		pars.add(new NameValuePair(PARAM_POIS_QUERY, query));
	response=_processRequest(TRequest.newGetRequest(_getPOIsQueryURI(ctx), pars, new DefaultResponseBeanParser(POIsResponseWrapperBean.class)), trackingData);
	if(response==null) {
		Debug.e("TBookingClient.searchPOIs: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof POIsResponseWrapperBean) {
        POIsResponseWrapperBean usrResp=(POIsResponseWrapperBean)response;
        if(processMeta(usrResp.meta,trackingData,true)){
            POIBean[] pois=usrResp.response==null?null:usrResp.response.pois;
            if(pois!=null && pois.length>0){
                entries=new GeoCoderResultEntry[pois.length];
                // Titles use the English name unless the device language is Spanish.
                boolean useEnglishDesc="es".equalsIgnoreCase(Locale.getDefault().getLanguage())==false;
                for(int i=0;i<entries.length;i++){
                    entries[i]=_buildGeoCoderResultEntryFromPOI(pois[i], useEnglishDesc);
                }
            }
        }else{
            Debug.e("TBookingClient.searchPOIs: Response contains no data: "+usrResp);
            error="Response bad code";
        }
    }else{
		Debug.e("TBookingClient.searchPOIs: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	controllerService.getUsageStatsManager().trackEvent("Request - Get pois", trackingData);
	if(error==null)
		return entries;
	else
		throw new Exception(error);
}

/**
 * Suggested-address search. idPaymentAccount is added only when above zero and queryAsDestination
 * only when true. A 404 gives null rather than an error.
 */
private GeoCoderResultEntry[] _searchSuggestedAddresses(Context ctx, double lat, double lon, String query, boolean searchAsDestination, long paymentAccountId) throws Exception {
    GeoCoderResultEntry[] entries=null;
    String error=null;
    HashMap<String,String> trackingData=new HashMap<String,String>(1);
    Object response=null;
    ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(3);
    pars.add(new NameValuePair(PARAM_POIS_LAT, Double.toString(lat)));
    pars.add(new NameValuePair(PARAM_POIS_LON, Double.toString(lon)));
    if(paymentAccountId>0)
        pars.add(new NameValuePair(PARAM_POIS_PAYMENTACCOUNT,Long.toString(paymentAccountId)));
    if(ValidationUtils.isNoEmpty(query))
        pars.add(new NameValuePair(PARAM_POIS_QUERY, query));
    if(searchAsDestination)
        pars.add(new NameValuePair(PARAM_POIS_AS_DESTINATION, "true"));
    response=_processRequest(TRequest.newGetRequest(_getSuggestedAddressesQueryURI(ctx), pars, new DefaultResponseBeanParser(SuggestedAddressesResponseWrapperBean.class)), trackingData);
    if(response==null) {
        Debug.e("TBookingClient._searchPOIs2: No response");
        error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
    }else if(response instanceof SuggestedAddressesResponseWrapperBean) {
        SuggestedAddressesResponseWrapperBean usrResp=(SuggestedAddressesResponseWrapperBean)response;
        if(processMeta(usrResp.meta,trackingData,true)){
            SuggestedAddressBean[] pois=usrResp.response==null?null:usrResp.response.suggestedAddresses;
            if(pois!=null && pois.length>0){
                entries=new GeoCoderResultEntry[pois.length];
                for(int i=0;i<entries.length;i++){
                    entries[i]=_buildGeoCoderResultEntryFromSuggestedAddress(pois[i]);
                }
            }
        }else{
            Debug.e("TBookingClient._searchPOIs2: Response contains no data: "+usrResp);
            error="Response bad code";
        }
    }else{
        Debug.e("TBookingClient._searchPOIs2: Unexpected response structure: "+response);
        error=ctx.getString(R.string.tbooking_error_serverError);
        trackingData.put("Response", "[Error]-Unexpected JSON structure");
    }
    controllerService.getUsageStatsManager().trackEvent("Request - Get pois", trackingData);
    if(error==null)
        return entries;
    else
        throw new Exception(error);
}

/**
 * Looks up allowed values for a booking break. bb's filter is used as the full request URL,
 * without base URI or white label. A 404 gives null, other failures throw, and each hit keeps its
 * title and project key.
 */
@Override
public BookingBreakSearchableValue[] searchBookingBreakValues(BookingBreak bb, String query, boolean strictSearch, Context ctx) throws Exception {
	String error=null;
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	Object response=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(3);
	if(ValidationUtils.isNoEmpty(query))
		pars.add(new NameValuePair(PARAM_BBREAKVALUES_QUERY, query));
	pars.add(new NameValuePair(PARAM_BBREAKVALUES_SEARCHMODE, strictSearch?PARAMVALUE_BBREAKVALUES_SEARCHMODE_STRICT:PARAMVALUE_BBREAKVALUES_SEARCHMODE_FLEXIBLE));
	response=_processRequest(TRequest.newGetRequest(bb.getFilter(), pars, new DefaultResponseBeanParser(BookingBreakSearchableValuesResponseWrapperBean.class)), trackingData);
	BookingBreakSearchableValue[] ret=null;
	if(response==null) {
		Debug.e("TBookingClient.searchBookingBreakValues: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof BookingBreakSearchableValuesResponseWrapperBean) {
        BookingBreakSearchableValuesResponseWrapperBean usrResp=(BookingBreakSearchableValuesResponseWrapperBean)response;
        if(processMeta(usrResp.meta,trackingData,true)){
            BookingBreakSearchableValueBean[] pois=usrResp.response==null?null:usrResp.response.projectBeanList;
            if(pois!=null && pois.length>0){
                ret=new BookingBreakSearchableValue[pois.length];
                for(int i=0;i<ret.length;i++){
                    BookingBreakSearchableValueBean bbsvb=pois[i];
                    ret[i]=new BookingBreakSearchableValue(bbsvb.title, bbsvb.keyProject);
                }
            }
        }else{
            Debug.e("TBookingClient.searchBookingBreakValues: Response contains no data: "+usrResp);
            error="Response bad code";
        }
    }else{
		Debug.e("TBookingClient.searchBookingBreakValues: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	controllerService.getUsageStatsManager().trackEvent("Request - Search URL booking break values", trackingData);
	if(error==null)
		return ret;
	else
		throw new Exception(error);
}

/**
 * Asks for the assigned car's position by booking id, external booking id and external fleet id. A
 * 204 meta throws an Exception with the code, as other failures do. A reply with no coordinates,
 * or with coordinates at exactly 0,0, returns null. The Location's provider name is "EXTERNAL",
 * and it carries latitude, longitude and bearing only.
 */
@Override
public Location requestTaxiLocation(Booking b, Context ctx) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(3);
	pars.add(new NameValuePair(PARAM_TAXITRACKING_BOOKING, Long.toString(b.getId())));
	pars.add(new NameValuePair(PARAM_TAXITRACKING_EXTBOOKING, b.getExternalBookingId()));
	pars.add(new NameValuePair(PARAM_TAXITRACKING_EXTFLEET, Integer.toString(b.getExternalFleetId())));

    Object response=_processRequest(TRequest.newGetRequest(_getTaxiTrackingQueryURI(ctx), pars, new DefaultResponseBeanParser(TaxiTrackingResponseWrapperBean.class)), trackingData);
	String error=null;
	Location res=null;
	if(response==null) {
		Debug.e("TBookingClient.requestTaxiLocation: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof TaxiTrackingResponseWrapperBean) {
        TaxiTrackingResponseWrapperBean usrResp=(TaxiTrackingResponseWrapperBean)response;
        // A 204 response is treated as an error here
        if(processMeta(usrResp.meta,trackingData,false,true)){
            TaxiTrakingBean ttb=usrResp.response==null?null:usrResp.response.coords;
            if(ttb!=null && (ttb.lat!=0 || ttb.lng!=0)){
                // Parse not 0-filled coordinates
                res=new Location("EXTERNAL");
                res.setLatitude(ttb.lat);
                res.setLongitude(ttb.lng);
                res.setBearing((float)ttb.bearing);
            }
        }else{
            // The thrown message carries the meta code, or -1 when the reply had no meta.
            int errCode=usrResp.meta==null?-1:usrResp.meta.code;
            Debug.e("TBookingClient.requestTaxiLocation: Response contains no data: "+usrResp);
            error="Response bad code: "+errCode;
        }
    }else{
		Debug.e("TBookingClient.requestTaxiLocation: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	controllerService.getUsageStatsManager().trackEvent("Request - Taxi tracking", trackingData);
	if(error==null)
		return res;
	else
		throw new Exception(error);
}

/**
 * Posts the candidate booking with status VALIDATED, using the first fleet offer's id as fleet,
 * and returns the bookings the server finds compatible. No message ever comes back: a missing or
 * failed reply returns null, just as an empty list does. Only exceptions from building the request
 * body or reading the reply propagate.
 */
@Override
public ArrayList<Booking> requestSharedCompatibleBookings(Booking sharedBooking, User u, Context ctx) throws Exception {
	Object response=null;
	HashMap<String,String> trackingData=new HashMap<String,String>(0);
	BookingBean bean=new BookingBean();
	bean.id=sharedBooking.getId();
	bean.destination=_buildAddressBean(sharedBooking.getDestination());
	bean.entryChannel=APP_ENTRY_CHANNEL;
	bean.idUser=u.getId();
	bean.origin=_buildAddressBean(sharedBooking.getPickup());
	if(sharedBooking.getPaymentProfileId()>0)
		bean.idUserPaymentProfile=sharedBooking.getPaymentProfileId();
	bean.paymentMethod=sharedBooking.getPaymentMethod();
	bean.idCard=sharedBooking.getBankCardId();
	if(sharedBooking.getAuthorization()!=null)
		bean.idAuthorization=sharedBooking.getAuthorization().getId();
	if(sharedBooking.isShared()){
		bean.shared=Boolean.TRUE;
	}
	if(sharedBooking.getAuthorization()!=null)
		bean.idAuthorization=sharedBooking.getAuthorization().getId();
	bean.status=BOOKING_STATE_VALIDATED;
	if(sharedBooking.getPickupTS()==0) {
        bean.asap=Boolean.TRUE;
    } else {
        bean.timeBookingStart=_formatPickupTime(sharedBooking.getPickupTS());
    }
	if(sharedBooking.getPassengerName()!=null)
		bean.passengerName=sharedBooking.getPassengerName();
	if(sharedBooking.getPhoneNumberPassenger()!=null)
		bean.phoneNumberPassenger=sharedBooking.getPhoneNumberPassenger();

	// Use the first fleet offer, if any
	FleetBookingOffer[] fboff=sharedBooking.getFleetOffers();
	// Without offers, the fleet field is left unset.
	if(fboff!=null && fboff.length>0){
		bean.fleet=fboff[0].getFleetId();
	}

	Exception ex=null;
	ArrayList<Booking> resultBookings=null;
	try {
		response=_processRequest(TRequest.newPostRequest(_getCompatibleSharedBookingsURI(ctx), JSONUtils.writeBean(bean), new DefaultResponseBeanParser(BookingListResponseWrapperBean.class)), trackingData);
		if(response==null) {
			Debug.e("TBookingClient.requestSharedCompatibleBookings: No response");
		}else if(response instanceof BookingListResponseWrapperBean) {
            BookingListResponseWrapperBean usrResp=(BookingListResponseWrapperBean)response;
            if(processMeta(usrResp.meta,trackingData)){
                BookingBean[] bookings=usrResp.response==null?null:usrResp.response.services;
                if(bookings!=null && bookings.length>0){
                    resultBookings=new ArrayList<Booking>(bookings.length);
                    for(int i=0;i<bookings.length;i++){
                        BookingBean bb=bookings[i];
                        Booking b=new Booking();
                        _buildBooking(bb, u, b);
                        resultBookings.add(b);
                    }
                }
            }else{
                Debug.e("TBookingClient.requestSharedCompatibleBookings: Response contains no data: "+usrResp);
            }
        }else{
			Debug.e("TBookingClient.requestSharedCompatibleBookings: Unexpected response structure: "+response);
			trackingData.put("Response", "[Error]-Unexpected JSON structure");
		}
	}catch (Exception ex2) {
		ex=ex2;
		trackingData.put("Response", "[Error]-JSON serializer-"+ex.getMessage());
	}
	if(ex!=null)
		throw ex;
	else {
		return resultBookings;
	}
}

/**
 * Skips the request and returns null when the versions URI resource is empty. The request goes out
 * without a token, and a reply counts only when currentVersion is above zero. Any failure returns
 * null.
 */
@Override
public AppAvailableVersions getAvailableAppVersions(Context ctx) throws Exception {
	String uri=_getAvailableAppVersionsURI(ctx);
	AppAvailableVersions availableVersions=null;
    if(!StringUtils.isEmpty(uri)) {
		HashMap<String,String> trackingData=new HashMap<String,String>(0);
		Object response=_processRequest(TRequest.newGetRequest(uri, new ArrayList<NameValuePair>(0), new DefaultResponseBeanParser(AvailableAppVersionsBean.class)), trackingData, null, false);
		if (response == null) {
			Debug.e("TBookingClient.getAvailableAppVersions: No response");
		} else if (response instanceof AvailableAppVersionsBean) {
			AvailableAppVersionsBean resp = (AvailableAppVersionsBean) response;
			if (resp.currentVersion > 0)
				availableVersions = new AppAvailableVersions(resp.minVersion, resp.currentVersion);
		} else {
			Debug.e("TBookingClient.getAvailableAppVersions: Unexpected response structure: " + response);
		}
	}
	return availableVersions;
}

/**
 * Appends the server's share text for the booking to sb, or nothing when the reply has none. A 404
 * counts as success with nothing appended. Other failures return a message.
 */
@Override
public String processGetBookingShareText(Booking booking, User u, Context ctx,StringBuilder sb) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;
	Object response=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(0);
	response=_processRequest(TRequest.newGetRequest(_getShareBookingTextURI(ctx,booking), pars, new DefaultResponseBeanParser(ShareBookingTextResponseWrapperBean.class)), trackingData);
	if(response==null) {
		Debug.e("TBookingClient.processGetBookingShareText: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof ShareBookingTextResponseWrapperBean) {
        ShareBookingTextResponseWrapperBean usrResp=(ShareBookingTextResponseWrapperBean)response;
        if(processMeta(usrResp.meta,trackingData,true)){
            // Appending lets the caller read the text through its own builder while the return
            // value carries the error.
            sb.append((usrResp.response==null || usrResp.response.text==null)? "":usrResp.response.text);
        }else{
            Debug.e("TBookingClient.processGetBookingShareText: Response contains no data: "+usrResp);
            error="Response bad code";
        }
    }else{
		Debug.e("TBookingClient.processGetBookingShareText: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
	}
	return error;
}

/**
 * Appends the server's pre-cancel message to sb under the same rules as
 * processGetBookingShareText: a 404 and a missing message both leave sb unchanged and return null.
 */
@Override
public String processPreCancelBooking(Booking booking, User u, Context ctx,StringBuilder sb) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;
	Object response=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(0);
	response=_processRequest(TRequest.newGetRequest(_getPreCancelBookingURI(ctx,booking), pars, new DefaultResponseBeanParser(PreCancelBookingResponseWrapperBean.class)), trackingData);
	if(response==null) {
		Debug.e("TBookingClient.processPreCancelBooking: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof PreCancelBookingResponseWrapperBean) {
        PreCancelBookingResponseWrapperBean usrResp=(PreCancelBookingResponseWrapperBean)response;
        if(processMeta(usrResp.meta,trackingData,true)){
            sb.append((usrResp.response==null || usrResp.response.message==null)? "":usrResp.response.message);
        }else{
            Debug.e("TBookingClient.processPreCancelBooking: Response contains no data: "+usrResp);
            error="Response bad code";
        }
    }else{
		Debug.e("TBookingClient.processPreCancelBooking: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
	}
	return error;
}

/**
 * POSTs with no body for the booking and appends the server's message to sb. A 404 is treated as
 * success.
 */
@Override
public String processRequestCallFromDriver(Booking booking, User u, Context ctx, StringBuilder sb) throws Exception {
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	String error=null;
	Object response=null;
	response=_processRequest(TRequest.newPostRequest(_getRequestCallFromDriverURI(ctx, booking.getId()),null, new DefaultResponseBeanParser(RequestCallFromDriverResponseWrapperBean.class)), trackingData);
	if(response==null) {
		Debug.e("TBookingClient.processRequestCallFromDriver: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof RequestCallFromDriverResponseWrapperBean) {
        RequestCallFromDriverResponseWrapperBean usrResp=(RequestCallFromDriverResponseWrapperBean)response;
        if(processMeta(usrResp.meta,trackingData,true)){
            sb.append((usrResp.response==null || usrResp.response.message==null)? "":usrResp.response.message);
        }else{
            Debug.e("TBookingClient.processRequestCallFromDriver: Response contains no data: "+usrResp);
            error="Response bad code";
        }
    }else{
		Debug.e("TBookingClient.processRequestCallFromDriver: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
	}
	return error;
}

@Override
public void close() {
	// Nothing to close
}

/**
 * Type 3 marks entries from the older POI search. The address serves as both taxi description and
 * subtitle. POI type 1 sets the airport flag and type 2 the train-station flag, while other types
 * set neither.
 */
private GeoCoderResultEntry _buildGeoCoderResultEntryFromPOI(POIBean pb, boolean useEnglishDescription){
	GeoCoderResultEntry e=new GeoCoderResultEntry();
	e.setType(3);
	e.setDescriptionForTaxi(pb.addressField);
	e.setSubtitle(pb.addressField);
	e.setIdPoi(pb.id);
	e.setCoords(GeoPoint.buildFromDegrees(pb.lat, pb.lon));
	if(useEnglishDescription)
		e.setTitle(pb.nameEnglish);
	else
		e.setTitle(pb.name);
	switch (pb.type) {
		case 1:
			e.setAirport(true);
			break;
		case 2:
			e.setTrainStation(true);
			break;
		default:
			break;
	}
	return e;
}

/**
 * Type 6 marks suggested-address entries. The POI id is set only when present, and the icon URL is
 * carried over.
 */
private GeoCoderResultEntry _buildGeoCoderResultEntryFromSuggestedAddress(SuggestedAddressBean pb) {
    GeoCoderResultEntry e=new GeoCoderResultEntry();
    e.setType(6);
    e.setDescriptionForTaxi(pb.addressField);
    e.setSubtitle(pb.addressField);
    if(pb.idPoi!=null)
        e.setIdPoi(pb.idPoi.intValue());
    e.setCoords(GeoPoint.buildFromDegrees(pb.lat, pb.lon));
    e.setTitle(pb.name);
    e.setIconURL(pb.iconURL);
    return e;
}

/**
 * Copies the offer fields used for pre-booking results. The fleet id later goes out as fleet in
 * requestSharedCompatibleBookings.
 */
private FleetBookingOffer _parseFleetOffer(FleetBookingOfferBean offerSrc){
	FleetBookingOffer offer=new FleetBookingOffer();
	offer.setFleetId(offerSrc.id);
	offer.setName(offerSrc.nameLong);
	offer.setPriceCustomerTotal(offerSrc.priceCustomerTotal);
	offer.setTimeServiceStart(offerSrc.timeServiceStart);
	offer.setPickupDescription(offerSrc.pickUpDescription);
	return offer;
}

/**
 * A null address gives null, so the request field stays null. The POI id is sent only when above
 * 0.
 */
private AddressBean _buildAddressBean(BookingAddress dest) {
	AddressBean bean=null;
	if(dest!=null){
		bean=new AddressBean();
		bean.addressField=dest.getDesc();
		bean.lat=dest.getLatitude();
		bean.lon=dest.getLongitude();
		if(dest.getIdPoi()>0)
			bean.idPoi=dest.getIdPoi();
	}
	return bean;
}

/**
 * Caches base URI plus path, then formats it with the white label and the booking id on each call.
 */
private String _getShareBookingTextURI(Context ctx,Booking booking) {
	if (this.shareBookingTextURI == null) {
		this.shareBookingTextURI=ctx.getString(R.string.tBookingClient_baseURI)+ctx.getString(R.string.tBookingClient_shareBookingText);
	}
	return String.format(this.shareBookingTextURI, getWhiteLabel(ctx),booking.getId());
}

/**
 * Same pattern as the share-text URI: the template is cached, and the white label and booking id
 * are filled per call.
 */
private String _getRequestCallFromDriverURI(Context ctx,long bookingId) {
	if (requestCallFromDriverURI == null) {
		requestCallFromDriverURI=ctx.getString(R.string.tBookingClient_baseURI)+ctx.getString(R.string.tBookingClient_requestCallFromDriver);
	}
	return String.format(requestCallFromDriverURI, getWhiteLabel(ctx),bookingId);
}

private String _getPreCancelBookingURI(Context ctx,Booking booking) {
	if (this.preCancelBookingURI == null) {
		this.preCancelBookingURI=ctx.getString(R.string.tBookingClient_baseURI)+ctx.getString(R.string.tBookingClient_preCancelBooking);
	}
	return String.format(this.preCancelBookingURI, getWhiteLabel(ctx),booking.getId());
}

/**
 * Caches the fully formatted URI, so the v2 choice and the white label are read only once for the
 * client's lifetime.
 */
private synchronized String _getBookingCreationURI(Context ctx) {
	if(bookingCreationURI==null){
		bookingCreationURI=ctx.getString(R.string.tBookingClient_baseURI);
        if(AppCustomization.get(ctx).useBookingsAPIV2())
            bookingCreationURI+=ctx.getString(R.string.tBookingClient_bookingCreationPathv2);
        else
            bookingCreationURI+=ctx.getString(R.string.tBookingClient_bookingCreationPath);
        bookingCreationURI=String.format(bookingCreationURI, getWhiteLabel(ctx));
	}
	return bookingCreationURI;
}

/**
 * Caches the unformatted template chosen once by the v2 setting; the white label and booking id
 * are filled on each call.
 */
private synchronized String _getBookingUpdateURI(Context ctx,long bookingID) {
	if(bookingUpdateURI==null){
        if(AppCustomization.get(ctx).useBookingsAPIV2())
            bookingUpdateURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_bookingUpdatePathV2);
        else
            bookingUpdateURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_bookingUpdatePath);
	}
	return String.format(bookingUpdateURI, getWhiteLabel(ctx),bookingID);
}

private String _getBookingEditURI(Context ctx,long bookingID) {
	if(bookingEditURI==null){
		bookingEditURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_bookingEditPath);
	}
	return String.format(bookingEditURI, getWhiteLabel(ctx),bookingID);
}

/**
 * Fully formatted once with the white label, since this endpoint takes no id.
 */
private synchronized String _getAPIAuthURI(Context ctx) {
    if(apiAuthURI==null){
        apiAuthURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_apiAuthPath);
        apiAuthURI=String.format(apiAuthURI, getWhiteLabel(ctx));
    }
    return apiAuthURI;
}

private synchronized String _getLoginURI(Context ctx) {
	if(userLoginURI==null){
		userLoginURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_userLoginPath);
        userLoginURI=String.format(userLoginURI, getWhiteLabel(ctx));
    }
	return userLoginURI;
}

private synchronized String _getUserCreationURI(Context ctx){
	if(userCreationURI==null){
		userCreationURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_userCreationPath);
        userCreationURI=String.format(userCreationURI, getWhiteLabel(ctx));
    }
	return userCreationURI;
}

/**
 * The template is cached, and the white label and user id are filled per call.
 */
private synchronized String _getUserUpdateURI(Context ctx,long userId) {
	if(userUpdateURI==null){
		userUpdateURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_UserUpdatePath);
	}
	return String.format(userUpdateURI, getWhiteLabel(ctx),userId);
}

private synchronized String _getUserAuthorizationsURI(Context ctx, long userId) {
	if(getAuthorizationsURI==null){
		getAuthorizationsURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_GetAuthorizationsPath);
	}
	return String.format(getAuthorizationsURI, getWhiteLabel(ctx),userId);
}

private synchronized String _getLinkAuthorizationURI(Context ctx, long userId) {
	if(linkAuthorizationsURI==null){
		linkAuthorizationsURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_LinkAuthorizationPath);
	}
	return String.format(linkAuthorizationsURI, getWhiteLabel(ctx),userId);
}

private synchronized String _getAddCardURI(Context ctx){
	if(addCardURI==null){
		addCardURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_AddCardPath);
        addCardURI=String.format(addCardURI, getWhiteLabel(ctx));
    }
	return addCardURI;
}

private String _getRemoveCardURI(Context ctx,long cardId){
	if(removeCardURI==null){
		removeCardURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_RemoveCardPath);
	}
	return String.format(removeCardURI, getWhiteLabel(ctx),cardId);
}

private String _getRemoveFavAddressURI(Context ctx,int favId){
	if(removeFavAddressURI==null){
		removeFavAddressURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_RemoveFavAddressPath);
	}
	return String.format(removeFavAddressURI,  getWhiteLabel(ctx),favId);
}

private String _getAddFavAddressURI(Context ctx){
	if(addFavAddressURI==null){
		addFavAddressURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_AddFavAddressPath);
        addFavAddressURI=String.format(addFavAddressURI, getWhiteLabel(ctx));
    }
	return addFavAddressURI;
}

private synchronized String _getRequestSendValidationCodeURI(Context ctx,long userId) {
	if(requestSendValidationCodeURI==null){
		requestSendValidationCodeURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_requestSendValidationCode);
	}
	return String.format(requestSendValidationCodeURI, getWhiteLabel(ctx),userId);
}

private synchronized String _getCheckValidationCodeURI(Context ctx,long userId) {
	if(requestCheckValidationCodeURI==null){
		requestCheckValidationCodeURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_requestCheckValidationCode);
	}
	return String.format(requestCheckValidationCodeURI, getWhiteLabel(ctx),userId);
}

/**
 * The cached template is formatted with the white label and profileId.
 */
private String _getEditPaymentProfileURI(Context ctx,long userId, long profileId){
	if(requestEditPaymentProfileURI==null){
		requestEditPaymentProfileURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_requestEditPaymentProfile);
	}
	return String.format(requestEditPaymentProfileURI, getWhiteLabel(ctx),profileId);
}

private synchronized String _getPasswordRecoveryURI(Context ctx){
	if(userPassRecoveryURI==null){
		userPassRecoveryURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_userPassRecoveryPath);
        userPassRecoveryURI=String.format(userPassRecoveryURI, getWhiteLabel(ctx));
    }
	return userPassRecoveryURI;
}

private String _getChangePassURI(Context ctx){
	if(userPassChangeURI==null){
		userPassChangeURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_userPassChangePath);
        userPassChangeURI=String.format(userPassChangeURI, getWhiteLabel(ctx));
    }
	return userPassChangeURI;
}

private synchronized String _getPOIsQueryURI(Context ctx){
	if(poiSearchURI==null){
		poiSearchURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_poiSearch);
        poiSearchURI=String.format(poiSearchURI, getWhiteLabel(ctx));
    }
	return poiSearchURI;
}

private synchronized String _getSuggestedAddressesQueryURI(Context ctx){
    if(suggestedAddressSearchURI==null){
        suggestedAddressSearchURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_suggestedAddressesSearch);
        suggestedAddressSearchURI=String.format(suggestedAddressSearchURI, getWhiteLabel(ctx));
    }
    return suggestedAddressSearchURI;
}

/**
 * Unlike the other builders, this URI is not formatted with the white label; base URI plus path is
 * used as it stands.
 */
private String _getTaxiTrackingQueryURI(Context ctx){
	if(taxiTrackingURI==null){
		taxiTrackingURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_taxiTrackingURI);
    }
	return taxiTrackingURI;
}

private String _getResendAuthCodeURI(Context ctx){
	if(resendAuthCodeURI==null){
		resendAuthCodeURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_resendAuthCodeURI);
		resendAuthCodeURI=String.format(resendAuthCodeURI, getWhiteLabel(ctx));
	}
	return resendAuthCodeURI;
}

/**
 * Under v2, the active and historic endpoints are cached fully formatted and carry no user id. The
 * older endpoint's template is formatted with the white label and userId on every call.
 */
private String _getLastBookingsURI(Context ctx, long userId, boolean getIn2WeeksRangeOld){
    String uri;
    if(AppCustomization.get(ctx).useBookingsAPIV2()){ // El endpoint se elige en función de si lo pedimos como activo/historico
        if(getIn2WeeksRangeOld){ // OLD
            if(listHistoricBookingsURI==null) {
                listHistoricBookingsURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_historicBookingsURI);
                listHistoricBookingsURI=String.format(listHistoricBookingsURI, getWhiteLabel(ctx));
            }
            uri=listHistoricBookingsURI;
        }else{ // Active
            if(listActiveBookingsURI==null){
                listActiveBookingsURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_activeBookingsURI);
                listActiveBookingsURI=String.format(listActiveBookingsURI, getWhiteLabel(ctx));
            }
            uri=listActiveBookingsURI;
        }
    }else{
        if(lastBookingsURI==null) {
            lastBookingsURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_lastBookingsURI);
        }
        uri=String.format(lastBookingsURI, getWhiteLabel(ctx),Long.valueOf(userId));
    }
	return uri;
}

/**
 * Built from the parking base URI rather than the booking one, and cached fully formatted.
 */
private String _getActiveParkingBookingsURI(Context ctx){
	if(activeParkingBookingsURI==null){
		activeParkingBookingsURI=ctx.getString(R.string.tBookingClient_parking_baseURI) + ctx.getString(R.string.tBookingClient_parking_activeBookingsURI);
		activeParkingBookingsURI=String.format(activeParkingBookingsURI, getWhiteLabel(ctx));
	}
	return activeParkingBookingsURI;
}

/**
 * Also on the parking base URI; the white label and booking id are filled per call.
 */
private String _getCancelParkingBookingURI(Context ctx, long bookingId) {
	if(cancelParkingBookingsURI==null){
		cancelParkingBookingsURI=ctx.getString(R.string.tBookingClient_parking_baseURI) + ctx.getString(R.string.tBookingClient_parking_cancelBookingsURI);
	}
	return String.format(cancelParkingBookingsURI, getWhiteLabel(ctx),bookingId);
}

private String _getActiveBookingsURI(Context ctx){
	if(activeBookingsURI==null){
		activeBookingsURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_activeBookingsURI);
		activeBookingsURI=String.format(activeBookingsURI, getWhiteLabel(ctx));
	}
	return activeBookingsURI;
}

/**
 * Picks the historic, generic, full or simple details template, then formats it with the white
 * label and booking id.
 */
private String _getBookingDetailsURI(Context ctx, long bookingId, boolean full, boolean getAsHistoric){
    String uri;
    if(AppCustomization.get(ctx).useBookingsAPIV2()) { // El endpoint se elige en función de si lo pedimos como activo/historico
        if(getAsHistoric) {
            if(bookingDetailsHistoricURI==null) {
                bookingDetailsHistoricURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_historicBookingDetailsURI);
            }
            uri=bookingDetailsHistoricURI;
        }else {
            if (bookingDetailsURI == null) {
                bookingDetailsURI = ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_genericBookingDetailsURI);
            }
            uri=bookingDetailsURI;
        }
    }else if(full){
        if(bookingDetailsURI==null) {
            bookingDetailsURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_bookingDetailsURI);
        }
        uri=bookingDetailsURI;
    }else{
        if(bookingDetailsSimpleURI==null){
            bookingDetailsSimpleURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_bookingDetailsSimpleURI);
        }
        uri=bookingDetailsSimpleURI;
    }
	return String.format(uri, getWhiteLabel(ctx),bookingId);
}

private String _getCompatibleSharedBookingsURI(Context ctx) {
	if(compatibleSharedBookingsURI==null){
		compatibleSharedBookingsURI=ctx.getString(R.string.tBookingClient_baseURI) + ctx.getString(R.string.tBookingClient_compatibleSharedBookingsURI);
		compatibleSharedBookingsURI=String.format(compatibleSharedBookingsURI, getWhiteLabel(ctx));
	}
	return compatibleSharedBookingsURI;
}

/**
 * This resource is a complete URI, not a path appended to the base URI. An empty resource stays
 * empty, which makes getAvailableAppVersions skip the request.
 */
private String _getAvailableAppVersionsURI(Context ctx) {
    if(availableAppVersionsURI==null){
        availableAppVersionsURI=ctx.getString(R.string.tBookingClient_availableAppVersionsURI);
        if(!StringUtils.isEmpty(availableAppVersionsURI))
            availableAppVersionsURI=String.format(availableAppVersionsURI, getWhiteLabel(ctx));
    }
    return availableAppVersionsURI;
}

/**
 * Sends with the stored token. When none is stored, it first authenticates with the given
 * credentials, which may be null. Returns null without sending anything when no token can be
 * obtained.
 */
public Object _processRequest(TRequest request,HashMap<String,String> trackingData, String userName, String password) {
    String authToken=controllerService.getCurrentUserAPIAuthToken();
    if(authToken==null){
        processAPIAuth(controllerService.getCurrentUser(), controllerService, userName, password);
        authToken=controllerService.getCurrentUserAPIAuthToken();
    }
    return authToken==null?null:_processRequest(request, trackingData, authToken, true);
}

/**
 * Same as the overload above, but the credentials are the current user's email and stored
 * password. Authentication is tried only when a current user with an email exists.
 */
public Object _processRequest(TRequest request,HashMap<String,String> trackingData) {
    String authToken=controllerService.getCurrentUserAPIAuthToken();
    if(authToken==null && controllerService.getCurrentUser()!=null && controllerService.getCurrentUser().getEmail()!=null) {
        processAPIAuth(controllerService.getCurrentUser(), controllerService, controllerService.getCurrentUser().getEmail(), controllerService._getCurrentUserPassword());
        authToken=controllerService.getCurrentUserAPIAuthToken();
    }
    return authToken==null?null:_processRequest(request, trackingData, authToken, true);
}

/**
 * Sends one HTTP request and returns the parsed bean, or null on any failure. Exceptions are
 * caught, logged and recorded in trackingData rather than thrown. A given token goes out as "Token
 * <token>". On a 401, a first attempt re-authenticates with the current user's email and stored
 * password and retries once with a different token. Otherwise, and on any non-first attempt, the
 * user is logged out and null is returned. The connection is disconnected on every path.
 */
public Object _processRequest(TRequest request,HashMap<String,String> trackingData, String authToken, boolean firstAttempt){
	HttpURLConnection conn=null;
	Object res=null;
	try{
		conn = (HttpURLConnection)	(new URL(request.getURL())).openConnection();
		conn.setRequestMethod(request.getMethod());
		if(authToken!=null)
            conn.setRequestProperty("Authorization", "Token "+authToken);
		// Each attempt opens a new connection, so headers and body go out every time, the retry
		// after a token refresh included; nothing sets the prepared flag.
		if(!request.isPrepared()){
			// Headers
			conn.setRequestProperty("Content-Type", "application/json");
			// Only "es" or "en" is ever sent, chosen by _getRequestLocaleName.
			conn.setRequestProperty("Accept-Language", _getRequestLocaleName());
			HashMap<String, String> overridenHeaders=request.getOverridenHeaders();
			// Overridden headers are applied last, so they can replace the defaults and the token
			// header set above.
			if(overridenHeaders!=null && overridenHeaders.size()>0){
				for(Map.Entry<String,String> entry:overridenHeaders.entrySet())
					conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
			
			if(request.getRequestBody()!=null){
				conn.setDoOutput(true);
				// Chunked mode with the default chunk size, signalled by 0, so the body length
				// need not be known before writing.
				conn.setChunkedStreamingMode(0);
				conn.setRequestProperty("Content-Encoding", "UTF-8");
				// Writing to the output stream connects the request, which is why connect is
				// called only in the bodyless branch.
				BufferedOutputStream bos=new BufferedOutputStream(conn.getOutputStream());
				bos.write(request.getRequestBody());
				bos.flush();
			}else{
				conn.connect();
			}
		}


        try {
            // The response code is read here, so a 401 surfaces as InvalidAPITokenException from
            // this call.
            res=_processResponse(conn, request.getBeanParser(),trackingData);
        }catch(InvalidAPITokenException ex){
            /*
             * Token rejected: on the first attempt, refresh the token and retry once with the new one.
             * If no different token could be obtained, the user session is logged out.
             */
            boolean processCompleteSessionLogout=true;
            if(firstAttempt){
                User loginUser=controllerService.getCurrentUser();
                if(loginUser!=null) {
                    // processAPIAuth may skip the request when a token was stored in the last 200
                    // ms. The token read next is then that one, and it is used if it differs from
                    // the rejected token.
                    processAPIAuth(loginUser, controllerService, loginUser.getEmail(), controllerService._getCurrentUserPassword());
                    String refreshedToken=controllerService.getCurrentUserAPIAuthToken();
                    // Do not retry with the same token that was just rejected
                    if(refreshedToken!=null && !refreshedToken.equals(authToken)){
                        // The nested call passes firstAttempt false, so a second 401 logs out from
                        // inside it. This outer catch then skips its own logout.
                        res=_processRequest(request,trackingData,refreshedToken, false);
                        processCompleteSessionLogout=false;
                    }
                }
            }
            // Reached with no current user, with a refresh that failed, or with the same token
            // returned again.
            if(processCompleteSessionLogout)
                controllerService.processUserLogout();
        }
	}catch (Exception e) {
        Debug.e("TBookingClient: Error executing request",e);
		// Transport and I/O errors end here and leave res null; the caller sees them only as a
		// missing response.
		trackingData.put("Response", "[ERROR]-Error: "+e.getMessage());
	} finally{
		if(conn!=null)
			conn.disconnect();
	}
	return res;
}

/**
 * Spanish and Catalan devices ask for "es"; every other language, and a null locale, asks for
 * "en".
 */
private String _getRequestLocaleName(){
	Locale loc=Locale.getDefault();
	String defLang="en";
	if(loc!=null){
		String lang=loc.getLanguage();
		if("es".equals(lang) || "ca".equals(lang))
			lang="es";
		else
			lang="en";
		defLang=lang;
	}
	return defLang;
}

/**
 * A response code of 401 throws InvalidAPITokenException for the retry logic in _processRequest.
 * Any other non-2xx code returns null with the code tracked, as does failure to read the code,
 * which leaves it at 0. A 2xx body goes to the bean parser, and its failures are logged and
 * tracked, giving null.
 */
private Object _processResponse(HttpURLConnection conn,ITResponseBeanParser parser,HashMap<String,String> trackingData) throws InvalidAPITokenException {
	Object res=null;
	if(conn!=null){
		int resCode = 0;
		try {
			resCode = conn.getResponseCode();
		} catch (Exception e) {
            Debug.e("TBookingClient: Error reading response code",e);
		}
		if(resCode<200 || resCode>=300){
		    // Only 401 is treated as a token problem; a 403 or any other error code is tracked and
		    // yields null.
		    if(resCode==401) {
                throw new InvalidAPITokenException();
            }else {
                Debug.e("TBookingClient: Bad response code: " + resCode);
                trackingData.put("Response", "[ERROR]-Bad response code: " + resCode);
            }
		}else{
			try{
				// Parser errors are caught as Throwable, so even an Error raised while parsing
				// yields null instead of propagating.
				res=parser.parseObject(new BufferedInputStream(conn.getInputStream()));
            }catch (Throwable e) {
                Debug.e("TBookingClient: Error parsing JSON response",e);
                trackingData.put("Response", "[ERROR]-Error parsing response: "+e.getMessage());
            }
		}
	}else{
		Debug.e("TBookingClient: No response");
	}
	return res;
}

/**
 * Lists active parking bookings from the parking endpoint. Returns null when there are none and
 * throws an Exception carrying the message on failure.
 */
@Override
public ArrayList<ParkingBooking> getActiveParkingBookings(User u, Context ctx) throws Exception {
	String error=null;
	HashMap<String,String> trackingData=new HashMap<String,String>(1);
	Object response=null;
	ArrayList<ParkingBooking> bookings=null;
	ArrayList<NameValuePair> pars=new ArrayList<NameValuePair>(0);
	response=_processRequest(TRequest.newGetRequest(_getActiveParkingBookingsURI(ctx), pars, new DefaultResponseBeanParser(ParkingBookingListResponseWrapperBean.class)), trackingData);
	if(response==null) {
		Debug.e("TBookingClient.getActiveParkingBookings: No response");
		error=ctx.getString(R.string.tbooking_error_noResponseTryLater);
	}else if(response instanceof ParkingBookingListResponseWrapperBean) {
        ParkingBookingListResponseWrapperBean usrResp=(ParkingBookingListResponseWrapperBean)response;
        if(processMeta(usrResp.meta,trackingData)){
            ParkingBookingBean[] bArr=usrResp.response==null?null:usrResp.response.bookings;
            if(bArr!=null && bArr.length>0){
                bookings=new ArrayList<ParkingBooking>(bArr.length);
                for(int i=0;i<bArr.length;i++){
                    ParkingBooking b=new ParkingBooking();
                    _buildParkingBooking(bArr[i], u, b);
                    bookings.add(b);
                }
            }
        }else{
            Debug.e("TBookingClient.getActiveParkingBookings: Response contains no data: "+usrResp);
            error="Response bad code";
        }
    }else{
		Debug.e("TBookingClient.getActiveParkingBookings: Unexpected response structure: "+response);
		error=ctx.getString(R.string.tbooking_error_serverError);
		trackingData.put("Response", "[Error]-Unexpected JSON structure");
	}
	controllerService.getUsageStatsManager().trackEvent("Request - Get active parking bookings", trackingData);
	if(error==null)
		return bookings;
	else
		throw new Exception(error);
}

/**
 * Copies the parking bean field for field onto b. The supplier phone becomes the provider contact
 * phone, and both the formatted and the timestamp forms of the start and end dates are kept.
 */
private void _buildParkingBooking(ParkingBookingBean bean, User u, ParkingBooking b){
	b.setAccessInfo(bean.accessInfo);
	b.setCustomerEmail(bean.customerEmail);
	b.setCustomerName(bean.customerName);
	b.setCustomerPhone(bean.customerPhone);
	b.setDateEndFormatted(bean.dateEndValue);
	b.setDateEndTS(bean.dateEnd);
	b.setDateInitFormatted(bean.dateInitValue);
	b.setDateInitTS(bean.dateInit);
	b.setEntryChannel(bean.entryChannel);
	b.setId(bean.id);
	b.setIdParking(bean.idParking);
	b.setIdSupplierBooking(bean.idSupplierBooking);
	b.setLocality(bean.locality);
	b.setParkingAddress(bean.parkingAddress);
	b.setParkingLat(bean.parkingLat);
	b.setParkingLon(bean.parkingLon);
	b.setParkingName(bean.parkingName);
	b.setPaymentMethodDescription(bean.paymentMethodDescription);
	b.setPaymentMethodIconURL(bean.paymentMethodIconURL);
	b.setPriceCustomer(bean.priceCustomer);
	b.setPriceSupplier(bean.priceSupplier);
	b.setStatus(bean.status);
	b.setTransportationType(bean.transportationType);
	b.setStatusText(bean.statusText);
	b.setPassengerNotes(bean.passengerNotes);
	b.setPriceFormatted(bean.priceFormatted);
	b.setTimeZone(bean.timeZone);
	b.setCancellable(bean.cancellable);
	b.setCancellationTerms(bean.cancellationTerms);
	b.setProviderContactPhone(bean.phoneNumberSupplier);
}


}
