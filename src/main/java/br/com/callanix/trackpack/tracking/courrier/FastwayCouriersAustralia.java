/*
 * Supplies "1" as the country code in the shared API URL.
 */
package br.com.callanix.trackpack.tracking.courrier;

public class FastwayCouriersAustralia extends FastwayCouriers {
    @Override
    protected String getCountryCode() {
        return "1";
    }
}
