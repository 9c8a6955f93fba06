/*
 * Keeps one user's account data: contact details, validation and email flags, corporate info, and
 * arrays of authorizations, stored bank cards, favourite addresses and payment profiles. Besides
 * plain accessors, it offers lookups by id over the card and payment-profile arrays. It also works
 * out whether cab or parking bookings are allowed from the payment profiles. Setters store the
 * given arrays by reference, so callers and this object share the same array contents.
 */
package com.caldalio.umabase.model.user;

import java.util.Arrays;

public class User {

	private String email; 
	private String phone;
	private String name;
	private String surname;
	private String phonePrefix;

	private long id;
	private boolean sendValidationCodeRequestedOK;
	private boolean validated;
	private String additionalInfo;

	//corporate info
	private String companyName;
	private String employeeCode;

	private boolean emailVerified;

	private Authorization [] authorizations;

	private CreditCard [] cards;

	private FavAddress [] favAddresses;

	private PaymentProfile [] paymentProfiles;

	private String GCMRegistrationId;

	/**
	 * Being transient, Java serialization skips this field, so it lives only in memory.
	 */
	private transient String tempAuthCode;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getPhonePrefix() {
		return phonePrefix;
	}

	public void setPhonePrefix(String phonePrefix) {
		this.phonePrefix = phonePrefix;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setSendValidationCodeRequestedOK(boolean sendValidationSMSRequestedOK) {
		this.sendValidationCodeRequestedOK = sendValidationSMSRequestedOK;
	}

	public boolean isSendValidationCodeRequestedOK() {
		return sendValidationCodeRequestedOK;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public boolean isValidated() {
		return validated;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public void setAuthorizations(Authorization[] authorizations) {
		this.authorizations = authorizations;
	}

	public Authorization[] getAuthorizations() {
		return authorizations;
	}

	public void setGCMRegistrationId(String gCMRegistrationId) {
		GCMRegistrationId = gCMRegistrationId;
	}

	public String getGCMRegistrationId() {
		return GCMRegistrationId;
	}

	@Override
	public String toString() {
		// Arrays.toString prints "null" for an unset array; favourite addresses, payment profiles,
		// the registration id and the temporary auth code are left out.
		return "User [email=" + email + ", phone=" + phone + ", name=" + name
				+ ", surname=" + surname + ", phonePrefix=" + phonePrefix
				+ ", id=" + id + ", sendValidationCodeRequestedOK="
				+ sendValidationCodeRequestedOK + ", validated=" + validated
				+ ", additionalInfo=" + additionalInfo + ", companyName="
				+ companyName + ", employeeCode=" + employeeCode
				+ ", emailVerified=" + emailVerified + ", authorizations="
				+ Arrays.toString(authorizations) + ", cards="
				+ Arrays.toString(cards) + "]";
	}

	public void setEmailVerified(boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	public void setTempAuthCode(String tempAuthCode) {
		this.tempAuthCode = tempAuthCode;
	}

	public String getTempAuthCode() {
		return tempAuthCode;
	}

	public String getFullName() {
		// A null or blank surname gives the name alone, so name "Ana" with surname "  " yields
		// "Ana" rather than "Ana   ".
		if (this.surname == null || this.surname.trim().length() == 0)
			return name;

		return name + " " + surname;
	}

	public void setCards(CreditCard[] cards) {
		this.cards = cards;
	}

	public CreditCard[] getCards() {
		return this.cards;
	}

	/**
	 * Scans the cards in order and returns the first non-null card whose id matches. The loop
	 * stops as soon as c stays non-null; a null or empty array, or no match, returns null.
	 */
	public CreditCard findBankCardById(long cardId) {
		CreditCard c = null;

		if (cards != null && cards.length > 0) {
			for(int i=0;c == null && i<cards.length;++i) {
				c = cards[i];
				if (c != null) {
					if (c.getId() != cardId)
						c = null;
				}
			}
		}

		return c;
	}

	public void setFavAddresses(FavAddress[] favAddresses) {
		this.favAddresses = favAddresses;
	}

	public FavAddress[] getFavAddresses() {
		return favAddresses;
	}

	/**
	 * Performs the same search as findBankCardById but answers with a boolean. The loop ends as
	 * soon as found turns true, so later entries never reset it. Null entries are skipped.
	 */
	public boolean hasBankCard(long id) {
		CreditCard [] creditCards = getCards();

		//start as not founded
		boolean found = false;

		int i=0;
		while(!found && creditCards != null && i < creditCards.length) {
			CreditCard cc = creditCards[i];
			if (cc!=null) {
				if (cc.getId() == id)
					found = true;
				else
					found = false;


			}
			++i;
		}

		return found;
	}

	public PaymentProfile[] getPaymentProfiles() {
		return paymentProfiles;
	}

	public void setPaymentProfiles(PaymentProfile[] paymentProfiles) {
		this.paymentProfiles = paymentProfiles;
	}

	/**
	 * Returns the first profile whose id matches, or null when the array is null or nothing
	 * matches; unlike the card lookup, entries are not checked for null.
	 */
	public  PaymentProfile getPaymentProfile(long id) {
		PaymentProfile p = null;

		if (paymentProfiles != null) {
			for(int i=0;p == null && i<paymentProfiles.length;++i) {
				p = paymentProfiles[i];
				if (p.getId()!=id)
					p = null;
			}
		}

		return p;
	}

	/**
	 * Is true if any profile allows cab booking, and also true when there are no profiles at all.
	 * For example, a null or empty array gives true, and profiles with flags {false, true} give
	 * true.
	 */
	public boolean isEnableCabBookings() {
		boolean hasPaymentProfileWithTaxiBookings = false;
		if (paymentProfiles != null && paymentProfiles.length != 0) {
			for(int i=0;!hasPaymentProfileWithTaxiBookings && i<paymentProfiles.length;++i) {
				hasPaymentProfileWithTaxiBookings = paymentProfiles[i].isEnableCabBooking();
			}
		} else
			hasPaymentProfileWithTaxiBookings = true;


		return hasPaymentProfileWithTaxiBookings;
	}

	/**
	 * Unlike the cab check, having no profiles gives false here, so parking must be enabled by at
	 * least one profile.
	 */
	public boolean isEnableParkingBookings() {
		boolean hasPaymentProfileWithParkingBookings = false;

		if (paymentProfiles != null && paymentProfiles.length != 0) {
			for(int i=0;!hasPaymentProfileWithParkingBookings && i<paymentProfiles.length;++i) {
				hasPaymentProfileWithParkingBookings = paymentProfiles[i].isEnableParkingBooking();
			}
		}

		return hasPaymentProfileWithParkingBookings;
	}

}
