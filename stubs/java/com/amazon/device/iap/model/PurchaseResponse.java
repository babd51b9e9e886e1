// Stand-in for Amazon In-App Purchasing 2.0's PurchaseResponse (com.amazon.device.iap.model).
package com.amazon.device.iap.model;

public final class PurchaseResponse {

	public enum RequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;
	private final UserData userData;
	private final Receipt receipt;

	public PurchaseResponse(RequestStatus requestStatus, UserData userData, Receipt receipt) {

		this.requestStatus = requestStatus;
		this.userData = userData;
		this.receipt = receipt;
	}

	public RequestStatus getRequestStatus() {

		return requestStatus;
	}

	public UserData getUserData() {

		return userData;
	}

	/**
	 * The receipt of a successful purchase, else null.
	 */
	public Receipt getReceipt() {

		return receipt;
	}
}
