// Stand-in for Amazon In-App Purchasing 2.0's Product (com.amazon.device.iap.model).
package com.amazon.device.iap.model;

public final class Product {

	private final String title;
	private final Price price;

	public Product(String title, Price price) {

		this.title = title;
		this.price = price;
	}

	public String getTitle() {

		return title;
	}

	public Price getPrice() {

		return price;
	}
}
