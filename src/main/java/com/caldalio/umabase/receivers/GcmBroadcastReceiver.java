/*
 * Turns incoming GCM data messages into explicit intents for ControllerService. onReceive prepares
 * AppCustomization, runs handleIntent synchronously and then sets RESULT_OK. handleIntent reads
 * the "type" extra, checks that the keys it needs are present and parses ids and status from
 * strings. Booking-status and dispatch-status messages both go to one update path, which maps
 * status and dispatch command through TBookingClient into a generic state sent as "gcm.bsu". Text
 * messages are sent as "gcm.tms" and tracking notices as "gcm.tta". Anything not matched is handed
 * to _processGCMIntercomMsg.
 */
package com.caldalio.umabase.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.caldalio.umabase.booking.impl.t.TBookingClient;
import com.caldalio.umabase.customization.AppCustomization;
import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.util.ParserUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	/**
	 * Public command values; the dispatch branch passes the parsed commandDispatch on without
	 * comparing it to these.
	 */
	public static final int COMMAND_REJECT = -10;
	public static final int COMMAND_CANCEL_BY_CALLCENTER = -20;
	public static final int COMMAND_CANCEL_BY_USER = -40;
	public static final int COMMAND_CONFIRM = 20;
	public static final int COMMAND_FINISH = 30;

	/**
	 * Compared as strings against the "type" extra of the push payload.
	 */
	private static final String MSG_TYPE_BOOKING_STATUS_UPDATE="1";	
	private static final String MSG_TYPE_TAXI_TRACKING_AVAILABLE="2";	
	private static final String MSG_TYPE_MESSAGE = "4";
	private static final String MSG_TYPE_DISPATCH_STTATUS_UPDATE="5"; 


	@Override
	public void onReceive(Context context, Intent intent) {		
		// First wake up app customization
		AppCustomization.get(context);		

		handleIntent(context, intent);	
		setResultCode(Activity.RESULT_OK);
	}

	protected void handleIntent(Context context, Intent intent) {	
		// Turns true once a known type with its required keys is found, even if parsing then
		// fails, so such messages are not passed to the intercom handler.
		boolean aux = false;
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle.		
			// Only regular data messages are parsed; other GCM message types drop straight to the
			// intercom handler.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
			{
				String ttype = extras.getString("type");				

				//If not empty get each value		
				if (MSG_TYPE_BOOKING_STATUS_UPDATE.equals(ttype) && 
						extras.containsKey("idBooking") && extras.containsKey("status")) {
					{
						String idBooking = extras.getString("idBooking");
						String status 	= extras.getString("status");	
						String message  = extras.getString("message");
						aux=true;

						// -1 is the parse fallback and counts as invalid; the message is forwarded
						// only if both id and status parse.
						long idBookingNumber = ParserUtils.parseLong(idBooking, -1);
						int statusNumber = ParserUtils.parseInt(status, -1);								
						if (idBookingNumber !=-1 && statusNumber != -1) {
							// The trailing -1 means no dispatch command, matching the -1 status
							// that the dispatch branch sends.
							_processGCMBookingStateUpdate(context, idBookingNumber, statusNumber, message, -1);
						}	
					}
				} else
					if (MSG_TYPE_MESSAGE.equals(ttype) &&
							extras.containsKey("message")) {
						String txtMsg = extras.getString("message");							
						aux=true;
						_processGCMTextMessage(context, txtMsg);
					} else
						if (MSG_TYPE_TAXI_TRACKING_AVAILABLE.equals(ttype) &&
								extras.containsKey("idBooking")) {
							String idBooking = extras.getString("idBooking");

							aux=true;
							long idBookingNumber = ParserUtils.parseLong(idBooking, -1);

							// This branch accepts any id except -1, while the dispatch branch
							// below requires an id above 0.
							if (idBookingNumber !=-1) {
								_processGCMTaxiTrackingAvailable(context, idBookingNumber);
							}
						} else
							if (MSG_TYPE_DISPATCH_STTATUS_UPDATE.equals(ttype) &&
									extras.containsKey("idBooking")) {
								String idBooking = extras.getString("idBooking");

								aux=true;
								long idBookingNumber = ParserUtils.parseLong(idBooking, -1);
								// An absent or unparseable command becomes 0. The value is read as
								// text, since push payload values arrive as strings.
								int command = extras.containsKey("commandDispatch") ? ParserUtils.parseInt(String.valueOf(extras.get("commandDispatch")), 0) : 0;
								// An id of 0 or a failed parse (-1) sends nothing.
								if (idBookingNumber > 0) {
									_processGCMBookingStateUpdate(context, idBookingNumber, -1, null, command);
								}
							}
			} 

		} // end if not empty. 

		// Reached for empty extras, non-data messages, unknown types or missing keys.
		if (!aux) 
			_processGCMIntercomMsg(context, intent);
	}

	private void _processGCMTaxiTrackingAvailable(Context context,
			long idBookingNumber) {
		Intent tmpIntent = new Intent(context, ControllerService.class);
		// The component is named by this app's package and the service class, so the intent
		// reaches only this app's service.
		tmpIntent.setComponent(new ComponentName(context.getPackageName(),
				ControllerService.class.getName()));

		tmpIntent.setAction("gcm.tta");
		tmpIntent.putExtra("id", idBookingNumber);

		context.startService(tmpIntent);	
	}

	private void _processGCMTextMessage(Context context, String txtMsg) {
		Intent tmpIntent = new Intent(context, ControllerService.class);
		tmpIntent.setComponent(new ComponentName(context.getPackageName(),
				ControllerService.class.getName()));

		tmpIntent.setAction("gcm.tms");
		tmpIntent.putExtra("msg", txtMsg);

		context.startService(tmpIntent);	
	}

	private void _processGCMBookingStateUpdate(Context context, long idBookingNumber, int status, String dataText, int dispatchStatus) {		
		// Exactly one of status and dispatchStatus is -1, depending on which message type called
		// this.
		int bookingState = TBookingClient._T2GenericBookingState(status,dispatchStatus);

		Intent tmpIntent = new Intent(context, ControllerService.class);
		tmpIntent.setComponent(new ComponentName(context.getPackageName(),
				ControllerService.class.getName()));

		tmpIntent.setAction("gcm.bsu");
		tmpIntent.putExtra("id", idBookingNumber);								
		tmpIntent.putExtra("state", bookingState);
		// Null for dispatch updates, which carry no text.
		tmpIntent.putExtra("msg", dataText);			
		tmpIntent.putExtra("dspState",dispatchStatus);

		context.startService(tmpIntent);		
	}

	private void _processGCMIntercomMsg(Context context, Intent intent) {
	}
}
