package br.com.callanix.trackpack.billing;

/**
 * Stand-in for the billing helper's product details: id and title.
 */
public class SkuDetails {

	private final String sku;
	private final String title;

	/**
	 * No price, unlike the real class.
	 */
	SkuDetails(String sku, String title) {
		this.sku = sku;
		this.title = title;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}
}
