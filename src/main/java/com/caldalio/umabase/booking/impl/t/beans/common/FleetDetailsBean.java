/*
 * Holds the configuration and state of one fleet as shown in booking details: location, contact
 * data, fee and VAT settings, dispatch and commitment protocol settings, time limits and action
 * choices. Most numeric fields are typed as Number, so both integer and decimal values fit.
 * Jackson skips the fields marked JsonIgnore when mapping, so protocolDispatch, pois,
 * taxiFeatures, paymentMethods and routes are not filled in when Jackson reads this bean and are
 * left out when it writes it.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class FleetDetailsBean {
    public Long id;
    public String fleetName;
    public String fleetLongName;
    /**
     * lat, lon and radiusKm are Number, so callers must convert them with intValue or doubleValue
     * before doing arithmetic.
     */
    public Number lat;
    public Number lon;
    public String phoneNumberDialed;
    public Number radiusKm;
    public Number status;
    public String locality;
    public String pickupDescription;
    public String pickupDescriptionEnglish;
    public Number temptativeInvoicedDate;
    public Number invoicedDate;
    public Number idInvoicingUnit;
    public Number feePerService;
    public Number feeProportional;
    public Number feeIntermediate;
    public Number defaultTimePredispatch;
    public String advancedTimePredispatch;
    public String advancedEnableCommitment;
    public Number ratioEcologic;
    public String priceModifierList;
    public Boolean invoiceBusiness;
    public Boolean invoicePersonal;
    public Boolean addVatToCustomer;
    public Number appliedVat;
    @JsonIgnore
    public List<Number> protocolDispatch;
    public Number protocolSelect;
    public Number protocolAssign;
    public String protocolBag;
    public String protocolBagParams;
    public String protocolCommitmentSelection;
    public String protocolCommitmentBag;
    public String protocolCommitmentBagParams;
    public String protocolCommitmentAssignation;
    /**
     * Boxed Integer, like the two commitment timeouts at the end, so each is null when not given.
     */
    public Integer protocolBagTimeoutSecs;
    public Number timeAdvanceMaxMinutes;
    public Number timeServiceAsapMinutes;
    public Number timeCancelPermittedMinutes;
    @JsonIgnore
    public Object pois;
    @JsonIgnore
    public Object taxiFeatures;
    @JsonIgnore
    public Object paymentMethods;
    @JsonIgnore
    public Object routes;
    public Boolean enableCommitmentDefault;
    public String timeServiceStart;
    public String whiteLabels;
    public Number idExternal;
    public Boolean asap;
    public String emergencyPhoneNumber;
    public String rankingList;
    public String timeZone;
    public String email;
    public String entryChannels;
    public String emailWarning;
    public String takseeCommentsForTaxiDrivers;
    public String urlDispatcher;
    public String locale;
    public Boolean isDispatch;
    public Integer validatePolygonAreaIfBookingNotAsap;
    public String actionTaxiNotFound;
    public String actionDriverCancel;
    public String actionDriverReturns;
    public Boolean rejectJobOnCommitmentFailed;
    public Integer commitmentBagTimeoutSecs;
    public Integer commitmentSearchTimeoutSecs;

    @Override
    public String toString() {
        // A short identity-only form; none of the configuration fields are printed.
        return "FleetDetailsBean [id=" + id
                + ", fleetLongName=" + fleetLongName
                + ", fleetName=" + fleetName + "]";
    }
}
