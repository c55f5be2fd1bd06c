package ej.serial;

import java.io.IOException;

/**
 * Thrown to indicate a serial port configuration error.
 * 
 */
@SuppressWarnings("serial")
public class SerialConfigurationException extends IOException {

	/**
	 * Constructs an {@code SerialConfigurationException} with the specified error message.
	 * 
	 * @param message
	 *            the error message
	 */
	public SerialConfigurationException(final String message) {
		super(message);
	}

	/**
	 * Constructs an {@code SerialConfigurationException} with the specified error message and cause.
	 * 
	 * @param message
	 *            the error message
	 * @param cause
	 *            the cause exception.
	 */
	public SerialConfigurationException(final String message, final Throwable cause) {
		// Extends IOException so callers that already catch IOException also receive it. configure
		// throws this type only when the native error code is UNSUPPORTED_CONFIG, keeping the
		// native exception as cause.
		super(message, cause);
	}

	/**
	 * Constructs an {@code SerialConfigurationException} with the specified cause.
	 * 
	 * @param cause
	 *            the cause exception.
	 */
	public SerialConfigurationException(final Throwable cause) {
		super(cause);
	}
}
