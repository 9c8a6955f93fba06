/*
 * A user's account data: contact details, password, names, verification flag, device token, and
 * arrays of authorizations, cards, favourite addresses and payment profiles.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

import com.caldalio.umabase.booking.impl.t.beans.responses.CardResponseBean;

import java.util.Arrays;

public class UserDataBean {
	public long id;
	public String emailUser;
	public String mobileNumber;
	public String mobileNumberPrefix;
	/**
	 * toString never prints this value: a non-null password appears as "****" and a null one as
	 * "null".
	 */
	public String password;
	public String name;
	public String surname;
	public Boolean isMobileNumberVerified;
	public String additionalInfo;
	public String deviceTokenAndroid;
	public AuthorizationBean[] authorizations;
	public CardResponseBean[] cards;
	public FavAddressBean[] favourites;
	public PaymentProfileBean[] profiles;
	@Override
	public String toString() {
		// Nested arrays print each element through its own toString via Arrays.toString.
		// FavAddressBean defines none, so favourites show as class name and hash code.
		return "UserDataBean [id=" + id + ", emailUser=" + emailUser + ", mobileNumber=" + mobileNumber
				+ ", mobileNumberPrefix=" + mobileNumberPrefix + ", password=" + (password == null ? null : "****") + ", name=" + name
				+ ", surname=" + surname + ", isMobileNumberVerified=" + isMobileNumberVerified + ", additionalInfo="
				+ additionalInfo + ", deviceTokenAndroid=" + deviceTokenAndroid
				+ ", authorizations="+		Arrays.toString(authorizations)
				+", cards="+		Arrays.toString(cards)
				+", favourites="+		Arrays.toString(favourites)
				+", profiles="+		Arrays.toString(profiles)
				+"]";
	}	
	
}
