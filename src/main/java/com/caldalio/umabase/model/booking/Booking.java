/*
 * Holds one booking's data (addresses, timestamps, state, fleet offers, dispatch code, contact and
 * payment details) as a bean whose fields are mostly plain accessors, with @JsonIgnore keeping the
 * computed distance, ETA and cab-position fields and the retry flag out of Jackson mapping. Two
 * codes drive its logic: state, one of the STATE_ constants, and dispatchStatus, a numeric
 * dispatch code. The predicate methods combine them, and needsToBeRefreshed uses those predicates
 * together with lastSyncTS and serverPickupTS to pick a resync interval. Equality and hashing
 * depend on id alone, and ordering keys come from serverPickupTS and then creationTS.
 */
package com.caldalio.umabase.model.booking;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.caldalio.umabase.model.user.Authorization;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.Arrays;
import java.util.TimeZone;

/**
 * 
 * This clazz represent an on loc booking. On this field will come back updates about the booking.
 * 
 */
public class Booking extends AbstractBooking{

	/**
	 * isAlive treats the first three values as live and CANCELLED and DONE as finished.
	 */
	public static final int STATE_INITIAL = 0;
	public static final int STATE_SENT = 1;
	public static final int STATE_CONFIRMED = 2;
	public static final int STATE_CANCELLED = 3;
	public static final int STATE_DONE = 4;
	/**
	 * Aliases with the same values as the STATE_ constants, so either name compares equal against
	 * state.
	 */
	public static final int BOOKING_STATE_INITIAL = STATE_INITIAL;
	public static final int BOOKING_STATE_SENT = STATE_SENT;
	public static final int BOOKING_STATE_CONFIRMED = STATE_CONFIRMED;
	public static final int BOOKING_STATE_CANCELLED = STATE_CANCELLED;
	public static final int BOOKING_STATE_DONE = STATE_DONE;
	
	private boolean businessBooking;
	private long id;

	private int state;
	private long serverPickupTS;
	private long lastSyncTS;
	private long pickupTS;
	private BookingAddress pickup;
	private BookingAddress destination;
	private long creationTS;
	private FleetBookingOffer[] fleetOffers;
	private FleetBookingOffer selectedFleetBookingOffer;
	private String comments;
	
	private long fleetPickupTS;
	private int paymentMethod;
	
	private BookingBreak[] bookingBreaks;
	
	private String phoneNumberSupplier;
	private String phoneNumberTaxiDriver;
	
	private String passengerName;
	private String phoneNumberPassenger;
	
	private int externalFleetId;
	private String externalBookingId;
	
	private boolean shared;
	
	private transient String passengerEmail; //can be null, and will be ignored as input value (not coming from server).
	
	private Authorization authorization;
	
	// these properties are transient because this info is computed on the fly.
	@JsonIgnore
	private transient volatile long destCabDistM;
	@JsonIgnore
	private transient volatile long pickupCabDistM;
	/**
	 * Starts at -1 rather than 0 until setPickupETAMins is called; destinationETAMins below does
	 * the same.
	 */
	@JsonIgnore
	private transient volatile int pickupETAMins = -1;
	@JsonIgnore
	private transient volatile int destinationETAMins = -1;
	
	@JsonIgnore
	private transient volatile double lastAssignedCabLat = 0;
	@JsonIgnore
	private transient volatile double lastAssignedCabLon = 0;

	
	private String pickupTimezoneName;
	
	/**
	 * Compared against literal codes in isCommitted, isCustomerTravelling, isTrackingAvailable and
	 * isDispatching; isRequested also relies on numeric order, counting any value under 2500 as
	 * still requested.
	 */
	private int dispatchStatus;
	private int assignedCarId;
	private String assignedCarDesc;

	@JsonIgnore
	private transient volatile boolean flagAsNotRetryToSend;
	
	private String statusText;
	
	private Long bankCardId;
	
	private String priceStr;
	private String formattedPickupTime;
	private String pickupDescription;
	
	private String paymentMethodDescription;
	
	private long paymentProfileId;
	
	private ProductType[] productTypes;
	
	private Long selectedProductTypeId;
	
	private String paymentMethodIconURL;
	
	private boolean enableRequestCallFromDriver;
	
	public Booking() {
	}

	public void setBusinessBooking(boolean businessBooking) {
		this.businessBooking = businessBooking;
	}
	
	public boolean isBusinessBooking() {
		return businessBooking;
	}

	public BookingAddress getPickup() {
		return pickup;
	}

	public void setPickup(BookingAddress pickup) {
		this.pickup = pickup;
	}

	public BookingAddress getDestination() {
		return destination;
	}

	public void setDestination(BookingAddress destination) {
		this.destination = destination;
	}


	public int getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(int paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	
	/**
	 * Timestamp (GMT+0) @ which booking was performed
	 * @param gmtCreationTS
	 */
	public void setCreationTS(long gmtCreationTS){
		// Also the fallback base in getCalculatedPickupTS and the secondary ordering key.
		this.creationTS = gmtCreationTS;
	}
	
	public long getCreationTS(){
		return this.creationTS;
	}

	/**
	 * This is the pickuptime as set by the passenger. Might be 0, meaning that it was not set.
	 * @return
	 */
	public long getPickupTS() {
		// getCalculatedPickupTS checks for exactly this 0 before falling back to creation time.
		return pickupTS;
	}

	
	public void setPickupTS(long pickupTS) {
		this.pickupTS = pickupTS;
	}

	/**
	 * This is the pickup time set by the passenger, that is "inserted in the fleet". Meaning that it might be lead time set by the fleet
	 * even if the passenger put "asap" 
	 * @return
	 */
	public long getFleetPickupTS() {
		return fleetPickupTS;
	}

	public void setFleetPickupTS(long fleetPickupTS) {
		this.fleetPickupTS = fleetPickupTS;
	}

	public void setId(long id) {
		this.id = id;
	}
	public long getId() {
		return id;
	}
	
	public void setFleetOffers(FleetBookingOffer[] fleetOffers) {
		this.fleetOffers = fleetOffers;
	}
	public FleetBookingOffer[] getFleetOffers() {
		return fleetOffers;
	}

	/*
	 * Metodo per operare a livello di DAO: non chiamarlo altrove.
	 */
	public void _setSelectedOffer(FleetBookingOffer selectedFleetBookingOffer) {
		// Only reached through this underscore pair; no public setter or getter in the usual
		// naming exists for this field.
		this.selectedFleetBookingOffer = selectedFleetBookingOffer;
	}
	
	public FleetBookingOffer _getSelectedFleetBookingOffer() {
		return selectedFleetBookingOffer;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
	public String getComments() {
		return comments;
	}

	public void setAuthorization(Authorization authorization) {
		this.authorization = authorization;
	}
	public Authorization getAuthorization() {
		return authorization;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	@JsonIgnore
	public boolean isAlive(){
		// Delegates to the static form with the current state.
		return isAlive(this.state);
	}
	
	public static boolean isAlive(int state){
		// Any value outside INITIAL, SENT and CONFIRMED, including unknown codes, counts as not
		// alive.
		return state == STATE_CONFIRMED || state == STATE_SENT || state == STATE_INITIAL;
	}
	
	public void setBookingBreaks(BookingBreak[] bookingBreaks) {
		this.bookingBreaks = bookingBreaks;
	}

	public BookingBreak[] getBookingBreaks() {
		return bookingBreaks;
	}

	public String getPhoneNumberSupplier() {
		return phoneNumberSupplier;
	}

	public void setPhoneNumberSupplier(String phoneNumberSupplier) {
		this.phoneNumberSupplier = phoneNumberSupplier;
	}

	public String getPhoneNumberTaxiDriver() {
		return phoneNumberTaxiDriver;
	}

	public void setPhoneNumberTaxiDriver(String phoneNumberTaxiDriver) {
		this.phoneNumberTaxiDriver = phoneNumberTaxiDriver;
	}

	public String getPassengerName() {
		return passengerName;
	}

	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}


	public String getPhoneNumberPassenger() {
		return phoneNumberPassenger;
	}

	public void setPhoneNumberPassenger(String phoneNumberPassenger) {
		// Prefixing happens only when isNoEmpty passes and the trimmed number has at least 10
		// characters; a number already starting with "+" or "00" is kept as is. For example,
		// "393331234567" becomes "+393331234567", "0039333123456" and the 7-character "3331234"
		// are stored unchanged.
		if (ValidationUtils.isNoEmpty(phoneNumberPassenger) && phoneNumberPassenger.trim().length() > 9){
			if (!phoneNumberPassenger.startsWith("+") && !phoneNumberPassenger.startsWith("00")){
				phoneNumberPassenger = "+"+phoneNumberPassenger; //Assume pre-appended prefix verificato e minimo di lunghezza N.
			}
		}
		this.phoneNumberPassenger = phoneNumberPassenger;
	}




	public int getExternalFleetId() {
		return externalFleetId;
	}

	public void setExternalFleetId(int externalFleetId) {
		this.externalFleetId = externalFleetId;
	}

	public String getExternalBookingId() {
		return externalBookingId;
	}

	public void setExternalBookingId(String externalBookingId) {
		this.externalBookingId = externalBookingId;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}
	
	public boolean isShared() {
		return shared;
	}
	
	public void setPassengerEmail(String passengerEmail){
		this.passengerEmail = passengerEmail;
	}

	public String getPassengerEmail() {
		return passengerEmail;
	}

	/**
	 * This field should be used only for checking if the booking is currently served by a car. The Desc will be the car number/tag
	 * @param assignedCarDesc
	 */
	public void setAssignedCarDesc(String assignedCarDesc) {
		this.assignedCarDesc = assignedCarDesc;
	}

	public int getAssignedCarId() {
		return assignedCarId;
	}

	public void setAssignedCarId(int assignedCarId) {
		this.assignedCarId = assignedCarId;
	}

	public void setDispatchStatus(int dispatchStatus) {
		this.dispatchStatus = dispatchStatus;
	}
	
	/**
	 * Returns the dispatch status of the booking.
	 * @return
	 */
	public int getDispatchStatus(){
		return this.dispatchStatus;
	}
	
	public long getServerPickupTS() {
		return serverPickupTS;
	}

	public void setServerPickupTS(long serverPickupTS) {
		this.serverPickupTS = serverPickupTS;
	}

	/**
	 * @return the timezone of the pickup, or the default one if missing or invalid.
	 */
	public TimeZone getServerPickupTimezone(){
		TimeZone tz = null;
		if (this.pickupTimezoneName != null){
			try {
				// TimeZone.getTimeZone returns GMT for any ID it does not know, rather than
				// throwing.
				tz = TimeZone.getTimeZone(this.pickupTimezoneName);
				// A resolved GMT zone is accepted only when the name really was "GMT"; so
				// "Europe/Rome" yields that zone, while an unknown name falls back to the device
				// default, as does a null name.
				if ("GMT".equals(tz.getID()) && !"GMT".equals(this.pickupTimezoneName)){
					tz = null; // unrecognised name
				}
			} catch (Exception e){
				Debug.e("Error parsing TZ "+this.pickupTimezoneName, e);
				tz = null;
			}
		}
		return tz == null ? TimeZone.getDefault() : tz;
	}

	public void setPickupTimezoneName(String pickupTimezoneName) {
		this.pickupTimezoneName = pickupTimezoneName;
	}

	public String getPickupTimezoneName() {
		return pickupTimezoneName;
	}

	public String getAssignedCarDesc() {
		return assignedCarDesc;
	}

	public void setPickupETAMins(int pickupETAMins) {
		this.pickupETAMins = pickupETAMins;
	}

	public int getPickupETAMins() {
		return pickupETAMins;
	}

	public void setDestinationETAMins(int destinationETAMins) {
		this.destinationETAMins = destinationETAMins;
	}

	public int getDestinationETAMins() {
		return destinationETAMins;
	}

	public void setPickupCabDistM(long pickupCabDistM) {
		this.pickupCabDistM = pickupCabDistM;
	}

	public long getPickupCabDistM() {
		return pickupCabDistM;
	}

	public void setDestCabDistM(long destCabDistM) {
		this.destCabDistM = destCabDistM;
	}

	public long getDestCabDistM() {
		return destCabDistM;
	}

	/**
	 * Calculated as getServerPickupTS() + 10 minutes.
	 */
	public boolean shouldBeStarted(long now){
		boolean started = false;
		// A serverPickupTS of 0 means no pickup time, so this never reports started.
		if (this.serverPickupTS > 0){
			// Strictly later than 600000 ms past pickup: with serverPickupTS 1000000, now 1600001
			// gives true and 1600000 gives false.
			if (this.serverPickupTS + 10*60*1000 < now){ //be started if 10 mins are elapsed from the pre-booked pickup-time, and the pickup-time is not 0 (means that was not set).
				started = true;
			}
		}
		return started;
	}
	
	public void setLastSyncTS(long lastSyncTS) {
		this.lastSyncTS = lastSyncTS;
	}
	
	public long getLastSyncTS() {
		return lastSyncTS;
	}
	
	@Override
	public String toString(){
		return "Booking{businessBooking="
				+ businessBooking + ", id=" + id + ", state=" + state
				+ ", serverPickupTS=" + serverPickupTS + ", lastSyncTS="
				+ lastSyncTS + ", pickupTS=" + pickupTS + ", pickup=" + pickup
				+ ", destination=" + destination + ", creationTS="
				+ creationTS + ", fleetOffers=" + Arrays.toString(fleetOffers)
				+ ", selectedFleetBookingOffer=" + selectedFleetBookingOffer
				+ ", comments='" + comments + "', fleetPickupTS=" + fleetPickupTS
				+ ", bookingBreaks="
				+ Arrays.toString(bookingBreaks) + ", phoneNumberSupplier='"
				+ phoneNumberSupplier + "', phoneNumberTaxiDriver='"
				+ phoneNumberTaxiDriver + "', passengerName='" + passengerName
				+ "', phoneNumberPassenger='" + phoneNumberPassenger + "', externalFleetId=" + externalFleetId
				+ ", externalBookingId='" + externalBookingId + "', shared=" + shared + ", passengerEmail='" + passengerEmail + "', pickupETAMins=" + this.pickupETAMins + ", destinationETAMins=" + this.destinationETAMins 
				+ ", pickupTimezoneName='" + this.pickupTimezoneName + "', dispatchStatus=" + this.dispatchStatus 
				+ ", assignedCarId=" + this.assignedCarId
				+ ", assignedCarDesc='" + this.assignedCarDesc + "'}";
	}
	
	
	public void setLastAssignedCabLocation(double lastAssignedCabLat, double lastAssignedCabLon) {
		this.lastAssignedCabLat = lastAssignedCabLat;
		this.lastAssignedCabLon = lastAssignedCabLon;
	}


	public boolean isCommitted(){ //Was committed
		// Needs both the SENT state and dispatch code 1300; either alone gives false.
		return this.state == STATE_SENT && this.dispatchStatus == 1300;
	}
	
	public boolean isCustomerTravelling(){
		// True only in CONFIRMED with dispatch code 2500 or 954.
		return this.state == STATE_CONFIRMED && (this.dispatchStatus == 2500 || this.dispatchStatus == 954);
	}
	
	public boolean isTrackingAvailable(){
		// Unlike isCommitted, this is not tied to one state; any state except CANCELLED and DONE
		// qualifies when the code is 2000 or 953.
		return (this.dispatchStatus == 2000 || this.dispatchStatus == 953) && this.state != STATE_CANCELLED && this.state != STATE_DONE;
	}
	
	public boolean isRequested(){
		// For example, a CONFIRMED booking with code 2000 is requested, while one with 2500 is
		// not, and a CANCELLED booking never is.
		return isAlive() && this.dispatchStatus < 2500;
	}
	
	public boolean isDispatching(){
		return this.dispatchStatus == 1500;
	}
	
	public String getDebugTZ(){
		// Shows the timezone as resolved by getServerPickupTimezone, so an unrecognised name
		// appears as the device default.
		return "Booking{id="+this.id+", creationTS="+this.creationTS+", pickupTS="+this.pickupTS+", serverPickupTS="+this.serverPickupTS
				+", pickupTimezoneName='"+this.pickupTimezoneName+"', pickupTimezone='"+this.getServerPickupTimezone()+"'"
				+", selectedFleetBookingOffer="+this.selectedFleetBookingOffer+"}";
	}
	
	public boolean needsToBeRefreshed(){
		boolean shouldDoRefresh = false;
		
		// A booking never synced (lastSyncTS 0) or no longer alive is never refreshed; INITIAL is
		// alive but matches neither branch below, so it also yields false.
		if (this.lastSyncTS > 0 && isAlive()){ //i.e. was synched at least once?
		
			//120000ms. 2 minuti come default
			long refreshTime = 2 * 60 * 1000;
		
			long now = System.currentTimeMillis();
			
			if (this.state == STATE_SENT){
				
				if (this.isTrackingAvailable()){ //Tracking available
					// SENT with tracking available: at most once every 2 minutes.
					if (this.lastSyncTS + refreshTime < now){
						shouldDoRefresh = true;
					}
					
				} else {
					// SENT without tracking: no refresh at all when there is no server pickup
					// time.
					long eta = this.getServerPickupTS();
					if (eta > 0){ //Se ha orario...?
						long minutesBeforePickupTimeToStartCounting = 13;
						long countNSec = 1 * 60 * 1000; //a minuto
						long check = eta - minutesBeforePickupTimeToStartCounting * 60 * 1000;
						// From 13 minutes before pickup onward, and still after pickup time, sync
						// every minute. For pickup at 10:00, check is 9:47; at 9:50 with last sync
						// at 9:48:30, 9:49:30 is before 9:50, so it refreshes.
						if (now > check){
							if (this.lastSyncTS + countNSec < now){
								shouldDoRefresh = true;
							}
						}
					}
				}
				
			} else if (this.state == STATE_CONFIRMED){
				
				// CONFIRMED bookings refresh every 2 minutes, or only every 10 minutes while the
				// customer is travelling.
				if (!isCustomerTravelling()){
					if (this.lastSyncTS + refreshTime < now){
						shouldDoRefresh = true;
					}
				} else {
					if (this.lastSyncTS + 10*60*1000 < now){
						shouldDoRefresh = true;
					}
				}
			}
		}
		
		return shouldDoRefresh;
	}

	/**
	 * Compute the date of pickup 
	 */
	public long getCalculatedPickupTS(){
		// 480000 ms, added to creation time when the passenger set no pickup time. With creationTS
		// 1000000 and pickupTS 0, the result is 1480000; a positive pickupTS is returned
		// unchanged.
		long pickupPar = 8*60*1000; //creation time + 8 minutes
		long ts = 0;
		
		long pts = getPickupTS();
		if (pts > 0){ //set by user
			ts = pts;
		} else { //auto-calculation
			ts = getCreationTS() + pickupPar; 
		}
		
		return ts;
	}
	
	/**
	 * Same effect as setFlagAsNotRetryToSend; both spellings write the same field.
	 */
	public void setflagAsNotRetryToSend(boolean flagAsNotRetryToSend) {
		this.flagAsNotRetryToSend = flagAsNotRetryToSend;
	}
	
	public boolean isFlagAsNotRetryToSend() {
		return this.flagAsNotRetryToSend;
	}

	public void setFlagAsNotRetryToSend(boolean flagAsNotRetryToSend) {
		this.flagAsNotRetryToSend = flagAsNotRetryToSend;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getStatusText() {
		return statusText;
	}

	public Long getBankCardId() {
		return bankCardId;
	}

	public void setBankCardId(Long bankCardId) {
		this.bankCardId = bankCardId;
	}

	public String getPriceStr() {
		return priceStr;
	}

	public void setPriceStr(String priceStr) {
		this.priceStr = priceStr;
	}

	public String getFormattedPickupTime() {
		return formattedPickupTime;
	}

	public void setFormattedPickupTime(String formattedPickupTime) {
		this.formattedPickupTime = formattedPickupTime;
	}

	public String getPickupDescription() {
		return pickupDescription;
	}

	public void setPickupDescription(String pickupDescription) {
		this.pickupDescription = pickupDescription;
	}

	public void setPaymentMethodDescription(String paymentMethodDescription) {
		this.paymentMethodDescription = paymentMethodDescription;
	}

	public String getPaymentMethodDescription() {
		return paymentMethodDescription;
	}

	public void setProductTypes(ProductType[] productTypes) {
		this.productTypes = productTypes;
	}

	public ProductType[] getProductTypes() {
		return productTypes;
	}

	public void setSelectedProductTypeId(Long selectedProductTypeId) {
		this.selectedProductTypeId = selectedProductTypeId;
	}

	public Long getSelectedProductTypeId() {
		return selectedProductTypeId;
	}
	
	public long getPaymentProfileId(){
		return this.paymentProfileId;
	}

	public void setPaymentProfileId(long paymentProfileId) {
		this.paymentProfileId = paymentProfileId;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		if (obj instanceof Booking){
			// Only id is compared, so two bookings with different contents but the same id are
			// equal, including two that both still have id 0.
			return this.id == ((Booking)obj).id;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the same way as Long.hashCode, which keeps it consistent
		// with equals.
		return (int)(this.id ^ (this.id >>> 32));
	}

	public void setPaymentMethodIconURL(String paymentMethodIconURL) {
		this.paymentMethodIconURL = paymentMethodIconURL;
	}

	public String getPaymentMethodIconURL() {
		return paymentMethodIconURL;
	}
	
	/**
	 * @return main time field to take for ordering.
	 */
	@Override
	public long getPrimaryOrderTS() {
		// Bookings without a server pickup time return 0 here.
		return this.serverPickupTS;
	}
	
	/**
	 * @return creationTs - use it as "ordering TS" - if time V1 eq to V2.
	 */
	@Override
	public long getSecondaryOrderTS(){
		return this.creationTS;
	}
	
	public boolean isEnableRequestCallFromDriver() {
		return enableRequestCallFromDriver;
	}

	public void setEnableRequestCallFromDriver(boolean enableRequestCallFromDriver) {
		this.enableRequestCallFromDriver = enableRequestCallFromDriver;
	}

}
