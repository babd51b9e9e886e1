// Stand-in for Amazon In-App Purchasing 2.0's FulfillmentResult (com.amazon.device.iap.model).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED, UNAVAILABLE
}
