/*
 * Routes incoming GCM push payloads by their type field to ControllerService intents: booking
 * status updates, taxi tracking availability, text messages and dispatch status updates.
 * onMessageReceived parses booking ids and states, using -1 or 0 as fallbacks. A private helper
 * then builds an explicit intent with an action string and extras, and starts the service. A
 * payload goes to IntercomManager when it is empty, has a non-gcm message_type, has an unknown
 * type, or lacks its branch's required key.
 */
package com.caldalio.umabase.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.caldalio.umabase.booking.impl.t.TBookingClient;
import com.caldalio.umabase.managers.service.IntercomManager;
import com.caldalio.umabase.util.ParserUtils;
import com.google.android.gms.gcm.GcmListenerService;

public class GCMListenerService extends GcmListenerService {

    private static final String MSG_TYPE_BOOKING_STATUS_UPDATE = "1";                       // BSU -> Booking Status Update
    private static final String MSG_TYPE_TAXI_TRACKING_AVAILABLE = "2";                     // TTA -> Taxi Tracking available
    private static final String MSG_TYPE_MESSAGE = "4";                                     // TMS -> Inform Messages
    private static final String MSG_TYPE_DISPATCH_STTATUS_UPDATE = "5";                     // BDSU -> Booking Dispatch Status Update

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Google "message_type" for gcm messages -> Default message_type is "gcm" (Google Cloud Message)
        String messageType = data.getString("message_type");
        messageType = messageType == null ? "gcm" : messageType;

        boolean gcmMsgProcessed = false;
        // Only non-empty gcm payloads are routed here; anything else leaves gcmMsgProcessed false
        // and falls through to IntercomManager.
        if (!data.isEmpty() && "gcm".equals(messageType)) {
            // Extended gcm message types
            String extMsgType = data.getString("type");

            if (MSG_TYPE_BOOKING_STATUS_UPDATE.equals(extMsgType)) {
                if (data.containsKey("idBooking") && data.containsKey("status")) {
                    // The flag is set as soon as the keys exist, before parsing. A payload with an
                    // unparseable id or status is therefore consumed here and never reaches
                    // IntercomManager.
                    gcmMsgProcessed = true;
                    long idBooking = ParserUtils.parseLong(data.getString("idBooking"), -1);
                    int tBookingStatus =  ParserUtils.parseInt(data.getString("status"), -1);
                    String bookingStatusMessage = data.getString("message");
                    // -1 is the parse fallback for both values, so the update is sent only when
                    // both parsed. dispatchState is passed as -1 here, while the dispatch branch
                    // passes -1 as the status instead.
                    if (idBooking != -1 && tBookingStatus != -1) {
                        _processGCMBookingStateUpdate(this, idBooking, tBookingStatus, bookingStatusMessage, -1);
                    }
                }
            } else if (MSG_TYPE_TAXI_TRACKING_AVAILABLE.equals(extMsgType)) {
                if (data.containsKey("idBooking")) {
                    gcmMsgProcessed = true;
                    long idBooking = ParserUtils.parseLong(data.getString("idBooking"), -1);
                    if (idBooking != -1) {
                        _processGCMTaxiTrackingAvailable(this, idBooking);
                    }
                }
            } else if (MSG_TYPE_MESSAGE.equals(extMsgType)) {
                if (data.containsKey("message")) {
                    // Create a intent for process message
                    _processGCMTextMessage(this, data.getString("message"));
                    gcmMsgProcessed = true;
                }
            } else if (MSG_TYPE_DISPATCH_STTATUS_UPDATE.equals(extMsgType)) {
                if (data.containsKey("idBooking")) {
                    gcmMsgProcessed = true;
                    long idBooking = ParserUtils.parseLong(data.getString("idBooking"), -1);
                    // A missing or unparseable commandDispatch becomes 0, so the update is still
                    // sent with dispatch state 0.
                    int dispatchState = data.containsKey("commandDispatch") ? ParserUtils.parseInt(data.getString("commandDispatch"), 0) : 0;

                    // Unlike the other branches this requires a positive id, so an id of 0 is
                    // dropped as well as the -1 fallback.
                    if (idBooking > 0) {
                        _processGCMBookingStateUpdate(this, idBooking, -1, null, dispatchState);
                    }
                }
            }
        }

        if (!gcmMsgProcessed) {
            Intent gcmIntent = new Intent();
            gcmIntent.putExtras(data);

            IntercomManager.onGCMMessage(getApplication(), gcmIntent);
        }
    }

    private void _processGCMTaxiTrackingAvailable(Context context, long idbooking) {
        Intent intent = new Intent(context, ControllerService.class);
        // setComponent pins the target by package and class name, and the action string is what
        // distinguishes this event from the others sent to ControllerService.
        intent.setComponent(new ComponentName(context.getPackageName(), ControllerService.class.getName()));
        intent.setAction("gcm.tta");
        intent.putExtra("id", idbooking);

        context.startService(intent);
    }

    private void _processGCMTextMessage(Context context, String message) {
        Intent intent = new Intent(context, ControllerService.class);
        intent.setComponent(new ComponentName(context.getPackageName(), ControllerService.class.getName()));
        intent.setAction("gcm.tms");
        intent.putExtra("msg", message);

        context.startService(intent);
    }

    /**
     * Maps the push status and dispatch state to one generic booking state through TBookingClient,
     * then sends that state together with the raw dispatchState. For a plain status update
     * dispatchState is -1; for a dispatch update tBookingStatus is -1 and the msg extra is null.
     */
    private void _processGCMBookingStateUpdate(Context context, long idBooking, int tBookingStatus, String bookingStatusMessage, int dispatchState) {
        int bookingState = TBookingClient._T2GenericBookingState(tBookingStatus, dispatchState);

        Intent intent = new Intent(context, ControllerService.class);
        intent.setComponent(new ComponentName(context.getPackageName(), ControllerService.class.getName()));
        intent.setAction("gcm.bsu");
        intent.putExtra("id", idBooking);
        intent.putExtra("state", bookingState);
        intent.putExtra("msg", bookingStatusMessage);
        intent.putExtra("dspState", dispatchState);

        context.startService(intent);
    }
}
