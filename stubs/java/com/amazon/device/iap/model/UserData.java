// Stand-in for Amazon In-App Purchasing 2.0's UserData (com.amazon.device.iap.model).
package com.amazon.device.iap.model;

public final class UserData {

	private final String userId;

	public UserData(String userId) {

		this.userId = userId;
	}

	public String getUserId() {

		return userId;
	}
}
