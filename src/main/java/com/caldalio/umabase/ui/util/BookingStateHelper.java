/*
 * Turns a Booking into the colour and texts of its compact view: colour, main and secondary lines,
 * status, and a time with a subtitle. The text methods sort the booking the same way: sent but not
 * committed; confirmed or committed (then split by customer travelling, tracking available, or
 * neither); cancelled; and done. A booking in any other state gets an empty text. The time and
 * subtitle methods share two private helpers that format the server pickup timestamp in the server
 * pickup timezone. All methods are static and keep no state.
 */
package com.caldalio.umabase.ui.util;

import android.content.Context;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.util.FormatterUtils;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BookingStateHelper {
    /**
     * Travelling is checked first, so a travelling booking is yellow whatever its state. Confirmed
     * or committed gives green, cancelled red and done purple. A null booking or any other state
     * gives blue.
     */
    public static int getBookingColorId(Booking booking) {
        if (booking != null) {
            if (booking.isCustomerTravelling()) {
                return R.color.booking_yellow;
            } else if ((booking.getState() == Booking.STATE_CONFIRMED)
                    || (booking.isCommitted())) {
                return R.color.booking_green;
            } else if (booking.getState() == Booking.STATE_CANCELLED) {
                return R.color.booking_red;
            } else if (booking.getState() == Booking.STATE_DONE) {
                return R.color.booking_purple;
            }
        }

        return R.color.booking_blue;
    }

    /**
     * Unlike getBookingColorId, this method and the ones below use booking without a null check.
     */
    public static String getBookingMainText(Context ctx, Booking booking) {
        String text;
        // For a sent booking that is not yet committed, the main line is the pickup description.
        if ((booking.getState() == Booking.STATE_SENT) && (!booking.isCommitted())) {
            // Any exception while reading the pickup description, such as a null pickup, yields an
            // empty text.
            try {
                text = booking.getPickup().getDesc();
            } catch (Exception e) {
                //Nothing, just show empty. Should not happen.
                text = "";
            }
        } else if ((booking.getState() == Booking.STATE_CONFIRMED) || (booking.isCommitted())) {
            // While the customer travels, the main line names the destination, or shows a string
            // resource when there is no destination.
            if (booking.isCustomerTravelling()) {
                if (booking.getDestination() != null) {
                    text = booking.getDestination().getDesc();
                } else {
                    text = ctx.getString(R.string.bookingstate_noDestination);
                }
            } else if (booking.isTrackingAvailable()) {
                // With tracking available, the line joins the car id and description with " - ".
                // For example, id 42 with "White sedan" gives "42 - White sedan". An id of 0 or
                // less is left out, and if both are missing the text stays empty.
                text = "";
                if (booking.getAssignedCarId() > 0) {
                    text = Integer.toString(booking.getAssignedCarId());
                }

                if (!StringUtils.isEmpty(booking.getAssignedCarDesc())) {
                    if (text.length() > 0) {
                        text += " - ";
                    }
                    text += booking.getAssignedCarDesc();
                }
            } else {
                //Use pickup address
                try {
                    text = booking.getPickup().getDesc();
                } catch (Exception e) {
                    //Nothing, just show empty
                    text = "";
                }
            }
        } else if (booking.getState() == Booking.STATE_CANCELLED) {
            try {
                text = booking.getPickup().getDesc();
            } catch (Exception e) {
                //Nothing, just show empty. Should not happen
                text = "";
            }
        } else if (booking.getState() == Booking.STATE_DONE) {
            try {
                text = booking.getPickup().getDesc();
            } catch (Exception e) {
                //Nothing, just show empty. Should not happen
                text = "";
            }
        } else {
            text = "";
        }

        return text;
    }

    /**
     * Mirrors getBookingMainText: it shows the destination description where the main line shows
     * the pickup, and is empty while the customer travels or tracking is available, when the main
     * line shows the destination or the car.
     */
    public static String getBookingSecondaryText(Booking booking) {
        if ((booking.getState() == Booking.STATE_SENT) && (!booking.isCommitted())) {
            try {
                return booking.getDestination().getDesc();
            } catch (Exception e) {
                return "";
            }
        } else if ((booking.getState() == Booking.STATE_CONFIRMED) || booking.isCommitted()) {
            if (booking.isCustomerTravelling()) {
                return "";
            } else if (booking.isTrackingAvailable()) {
                return "";
            } else {
                try {
                    return booking.getDestination().getDesc();
                } catch (Exception e) {
                    return "";
                }
            }
        } else if (booking.getState() == Booking.STATE_CANCELLED) {
            try {
                return booking.getDestination().getDesc();
            } catch (Exception e) {
                //Nothing, just show empty. Should not happen
                return "";
            }
        } else if (booking.getState() == Booking.STATE_DONE) {
            try {
                return booking.getDestination().getDesc();
            } catch (Exception e) {
                //Nothing, just show empty. Should not happen
                return "";
            }
        } else {
            return "";
        }
    }

    /*
     * Get textual status for Booking, to appear in status area.
     * Text is also extended with any details coming from server, if available.
     */
    public static String getBookingDisplayState(Context ctx, Booking booking, boolean preferServerText) {
        String text = "";
        // With preferServerText and a non-empty server status text, that text replaces the local
        // state text entirely.
        if (preferServerText && StringUtils.isNoEmpty(booking.getStatusText())) {
            text = booking.getStatusText();
        } else {
            if ((booking.getState() == Booking.STATE_SENT) && (!booking.isCommitted())) {
                if (booking.isDispatching()) {
                    text = ctx.getString(R.string.bookingstate_dispatching);
                } else {
                    text = ctx.getString(R.string.bookingstate_requested);
                }
            } else if ((booking.getState() == Booking.STATE_CONFIRMED) || (booking.isCommitted())) {
                if (booking.isCustomerTravelling()) {
                    text = ctx.getString(R.string.bookingstate_travelling);
                } else if (booking.isTrackingAvailable() && !booking.shouldBeStarted(System.currentTimeMillis())) {
                    text = ctx.getString(R.string.bookingstate_cab_arriving);
                } else {
                    text = ctx.getString(R.string.bookingstate_confirmed);
                }
            } else if (booking.getState() == Booking.STATE_CANCELLED) {
                text = ctx.getString(R.string.bookingstate_cancelled);
            } else if (booking.getState() == Booking.STATE_DONE) {
                text = ctx.getString(R.string.bookingstate_done);
            }

            // Without a preferred server text, any server status is added on a new line below the
            // local state text.
            if (StringUtils.isNoEmpty(booking.getStatusText())) {
                text += "\n" + booking.getStatusText();
            }
        }

        return text;
    }

    /*
     * Get textual time (pickup or others), to appear in upper-right corner of booking compact description
     */
    public static String getBookingDisplayTime(Context ctx, Booking booking) {
        String text = "";
        // For unconfirmed, done or cancelled bookings, a non-empty price string takes the place of
        // the pickup time.
        if (((!booking.isCommitted()) && (booking.getState() == Booking.STATE_SENT))
                || (booking.getState() == Booking.STATE_DONE)
                || (booking.getState() == Booking.STATE_CANCELLED)) {
            text = ValidationUtils.isNoEmpty(booking.getPriceStr()) ? booking.getPriceStr() : _getBookingDisplayPickupTime(booking, ctx);
        } else if ((booking.getState() == Booking.STATE_CONFIRMED) || (booking.isCommitted())) {
            if (booking.isCustomerTravelling()) {
                // A destination ETA of 0 or less leaves the text empty.
                if (booking.getDestinationETAMins() > 0) {
                    text = ctx.getString(R.string.common_duration_minutes, booking.getDestinationETAMins());
                }
            } else if (booking.isTrackingAvailable() && !booking.shouldBeStarted(System.currentTimeMillis())) {
                // A negative pickup ETA falls back to the pickup time. An ETA of 0 or 1 gives the
                // car-coming text, and an ETA of 6 gives the minutes resource filled with 6.
                if (booking.getPickupETAMins() < 0) {
                    text = _getBookingDisplayPickupTime(booking, ctx);
                } else {
                    int et = booking.getPickupETAMins();
                    if (et <= 1) {
                        text = ctx.getString(R.string.bookingdetails_car_comming);
                    } else {
                        text = ctx.getString(R.string.common_duration_minutes, et);
                    }
                }
            } else {
                text = _getBookingDisplayPickupTime(booking, ctx);
            }
        }

        return text;
    }

    public static String getBookingDisplayTimeSubtitle(Context ctx, Booking booking) {
        String text = "";
        if (((!booking.isCommitted()) && (booking.getState() == Booking.STATE_SENT))
                || (booking.getState() == Booking.STATE_DONE)
                || (booking.getState() == Booking.STATE_CANCELLED)) {
            // The payment method is shown only when both the price and the payment description are
            // non-empty, the same case in which getBookingDisplayTime shows the price. Otherwise
            // the long pickup date is shown.
            text = ValidationUtils.isNoEmpty(booking.getPriceStr()) && ValidationUtils.isNoEmpty(booking.getPaymentMethodDescription()) ? booking.getPaymentMethodDescription() : _getBookingDisplayPickupDate(booking, ctx);
        } else if ((booking.getState() == Booking.STATE_CONFIRMED) || (booking.isCommitted())) {
            if (booking.isCustomerTravelling()) {
                // Distance is shown only when both the ETA and the distance are positive. For
                // example, 2500 m becomes 2.5, which is passed to the kilometre resource.
                if (booking.getDestinationETAMins() > 0 && booking.getDestCabDistM() > 0) {
                    double km = booking.getDestCabDistM() / 1000.0;
                    text = ctx.getString(R.string.common_distance_km, km);
                }
            } else if (booking.isTrackingAvailable() && !booking.shouldBeStarted(System.currentTimeMillis())) {
                // With tracking available but a negative pickup ETA, the subtitle falls back to
                // the pickup date. With an ETA but no positive distance, it stays empty.
                if (booking.getPickupETAMins() < 0) {
                    text = _getBookingDisplayPickupDate(booking, ctx);
                } else {
                    if (booking.getPickupCabDistM() > 0) {
                        double km = booking.getPickupCabDistM() / 1000.0;
                        text = ctx.getString(R.string.common_distance_km, km);
                    }
                }
            } else {
                text = _getBookingDisplayPickupDate(booking, ctx);
            }
        }

        return text;
    }

    private static String _getBookingDisplayPickupTime(Booking booking, Context ctx) {
        String text;
        // ASAP is decided from getPickupTS being 0 on a live booking, but the time shown comes
        // from getServerPickupTS. That time is formatted as 24-hour HH:MM in the server pickup
        // timezone, for example 09:05.
        if ((booking.getPickupTS() == 0) && booking.isAlive()) {
            text = ctx.getString(R.string.bookingdetails_asap);
        } else {
            Calendar cal = GregorianCalendar.getInstance(booking.getServerPickupTimezone());
            cal.setTimeInMillis(booking.getServerPickupTS());
            text = String.format("%1$tH:%1$tM", cal);
        }
        return text;
    }

    private static String _getBookingDisplayPickupDate(Booking booking, Context ctx) {
        String text;
        // Uses the server pickup timezone, so the date matches the time from
        // _getBookingDisplayPickupTime. The format pattern comes from a string resource.
        Calendar cal = GregorianCalendar.getInstance(booking.getServerPickupTimezone());
        cal.setTimeInMillis(booking.getServerPickupTS());
        text = String.format(ctx.getString(R.string.common_dateformat_date_long), cal);
        return text;
    }


    //Pickup date subtitle: ASAP text, or pickup date plus time
    public static String getPickpDateSubtitle(Booking booking, Context ctx) {
        String text;
        // A pickup timestamp of 0 gives the ASAP subtitle here without the isAlive check that
        // _getBookingDisplayPickupTime makes.
        if (booking.getPickupTS() == 0) {
            text = ctx.getString(R.string.bookingmap_actionNext_asapSubtitle);
        } else {
            // This calendar uses the device default time zone and getPickupTS, unlike the helpers
            // above, which use the server pickup timestamp and timezone.
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(booking.getPickupTS());
            text = FormatterUtils.formatPickupDate(ctx, cal)
                    + " "
                    + FormatterUtils.formatDateTimeHHMM(cal);
        }

        return text;
    }
}
