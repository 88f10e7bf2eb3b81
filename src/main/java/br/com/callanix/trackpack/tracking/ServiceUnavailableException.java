/*
 * Checked exception reporting that a tracking lookup could not complete; it wraps a cause or
 * carries a message.
 */
package br.com.callanix.trackpack.tracking;

public class ServiceUnavailableException extends Exception {

	private static final long serialVersionUID = -6304986202399975360L;
	
	public ServiceUnavailableException(Exception e) {
		super(e);
	}
	
	public ServiceUnavailableException(String message) {
		super(message);
	}

}
