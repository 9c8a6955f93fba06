/*
 * Wraps an array of AuthorizationBean entries.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import com.caldalio.umabase.booking.impl.t.beans.common.AuthorizationBean;

public class UserAuthorizationsResponseBean {

	public AuthorizationBean[] authorizations;
}
