// Stand-in for Amazon In-App Purchasing 2.0's ProductType (com.amazon.device.iap.model).
package com.amazon.device.iap.model;

public enum ProductType {
	CONSUMABLE, ENTITLED, SUBSCRIPTION
}
