// Stand-in for Amazon In-App Purchasing 2.0's UserDataResponse (com.amazon.device.iap.model); the app never asks for user data, so it carries nothing.
package com.amazon.device.iap.model;

public final class UserDataResponse {

	private UserDataResponse() {
	}
}
