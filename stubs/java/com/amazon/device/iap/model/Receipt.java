// Stand-in for Amazon In-App Purchasing 2.0's Receipt (com.amazon.device.iap.model).
package com.amazon.device.iap.model;

/**
 * Unlike Amazon's Receipt, this keeps no purchase or cancel date.
 */
public final class Receipt {

	private final String receiptId;
	private final String sku;
	private final ProductType productType;
	private final boolean canceled;

	public Receipt(String receiptId, String sku, ProductType productType, boolean canceled) {

		this.receiptId = receiptId;
		this.sku = sku;
		this.productType = productType;
		this.canceled = canceled;
	}

	public String getReceiptId() {

		return receiptId;
	}

	public String getSku() {

		return sku;
	}

	public ProductType getProductType() {

		return productType;
	}

	public boolean isCanceled() {

		return canceled;
	}
}
