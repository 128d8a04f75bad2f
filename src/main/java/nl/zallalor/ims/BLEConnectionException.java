/*
 * Checked exception for connection failures. Both constructors set a
 * BLEConnectionExceptionErrorCode, so callers can branch on the code instead of parsing the
 * message.
 */
package nl.zallalor.ims;

public class BLEConnectionException extends Exception {
	private BLEConnectionExceptionErrorCode errorCode;
	public BLEConnectionException(String message, BLEConnectionExceptionErrorCode errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
	public BLEConnectionException(String message, BLEConnectionExceptionErrorCode errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}
	public BLEConnectionExceptionErrorCode getErrorCode() {
		return errorCode;
	}
	
	
	
}
