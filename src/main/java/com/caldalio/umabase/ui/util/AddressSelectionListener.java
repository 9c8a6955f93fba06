/*
 * Callback interface through which a chosen booking address is passed back.
 */
package com.caldalio.umabase.ui.util;

import com.caldalio.umabase.model.booking.BookingAddress;

public interface AddressSelectionListener {
    void onAddressSelection(BookingAddress address);
}
