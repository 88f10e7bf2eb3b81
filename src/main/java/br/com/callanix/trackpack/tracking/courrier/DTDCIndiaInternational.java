/*
 * Uses the domestic provider's requests and parsing, with no changes.
 */
package br.com.callanix.trackpack.tracking.courrier;

public class DTDCIndiaInternational extends DTDCIndiaDomestic
{
}
