/*
 * Tracks exactly as ParcelForce does, overriding nothing.
 */
package br.com.callanix.trackpack.tracking.courrier;

public class RoyalMail extends ParcelForce {

}
