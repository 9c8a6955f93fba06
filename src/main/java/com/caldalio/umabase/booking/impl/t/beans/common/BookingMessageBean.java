/*
 * One message tied to a booking service and supplier, with its sender, readers, status, type, text
 * and creation timestamp.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

public class BookingMessageBean {
    /**
     * All fields are boxed, so any of them may be null, and toString then prints "null" for it.
     */
    public Long id;
    public Long idService;
    public Long idSupplier;
    public Integer sender;
    public String readers;
    public Integer status;
    public Integer type;
    public String message;
    public Long timestampCreated;

    @Override
    public String
    toString() {
        return "BookingMessageBean [id=" + id +
                ", idService=" + idService +
                ", idSupplier=" + idSupplier +
                ", sender=" + sender +
                ", readers=" + readers +
                ", status=" + status +
                ", type=" + type +
                ", message=" + message +
                ", timestampCreated=" + timestampCreated + "]";
    }
}
