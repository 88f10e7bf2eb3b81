package br.com.callanix.trackpack.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the billing helper's inventory: product details by product id.
 */
public class Inventory {

	/**
	 * No purchases are held, unlike the real inventory.
	 */
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
