/*
 * An empty public class with no fields, constructors or methods of its own.
 */
package com.caldalio.umabase.booking.impl.t;

public class TResponseBean {
}
