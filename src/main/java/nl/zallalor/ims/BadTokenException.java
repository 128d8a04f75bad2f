/*
 * Checked exception with message-only and message-plus-cause constructors.
 */
package nl.zallalor.ims;

public class BadTokenException extends Exception {
	public BadTokenException (String message) {
		super(message);
	}

	public BadTokenException (String message, Throwable cause) {
		super(message, cause);
	}

}
