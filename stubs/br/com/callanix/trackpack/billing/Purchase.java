package br.com.callanix.trackpack.billing;

/**
 * Stand-in for the billing helper's purchase: order id and product id.
 */
public class Purchase {

	private final String orderId;
	private final String sku;

	/**
	 * Plain ids here, not the store's signed JSON.
	 */
	Purchase(String orderId, String sku) {
		this.orderId = orderId;
		this.sku = sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		return "Purchase " + orderId + " of " + sku;
	}
}
