package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for Google Analytics v2's Transaction: an id, its total in micros and its items.
 */
public class Transaction {

	private final String transactionId;
	private final long totalCostInMicros;
	private final List<Item> items = new ArrayList<Item>();

	private Transaction(String transactionId, long totalCostInMicros) {
		this.transactionId = transactionId;
		this.totalCostInMicros = totalCostInMicros;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	@Override
	public String toString() {
		return transactionId + " " + totalCostInMicros + " " + items;
	}

	public static class Builder {
		private final Transaction transaction;

		public Builder(String transactionId, long totalCostInMicros) {
			transaction = new Transaction(transactionId, totalCostInMicros);
		}

		/**
		 * Drops affiliation, tax and shipping, which the real builder keeps.
		 */
		public Builder setAffiliation(String affiliation) {
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			return this;
		}

		public Transaction build() {
			return transaction;
		}
	}

	public static class Item {
		private final String sku;

		private Item(String sku) {
			this.sku = sku;
		}

		@Override
		public String toString() {
			return sku;
		}

		public static class Builder {
			private final Item item;

			/**
			 * Keeps only the sku; the real item also keeps name, price and quantity.
			 */
			public Builder(String sku, String name, long priceInMicros, long quantity) {
				item = new Item(sku);
			}

			public Builder setProductCategory(String category) {
				return this;
			}

			public Item build() {
				return item;
			}
		}
	}
}
