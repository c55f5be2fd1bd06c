/*
 * Stand-in for the VM's API: the exception that the embedded Java VM's native functions throw. The native layer
 * creates it with its constructor.
 */
package ej.sni;

import java.io.IOException;

/**
 * An I/O error reported by a native function, with the function's error code.
 */
@SuppressWarnings("serial")
public class NativeIOException extends IOException {

	private final int errorCode;

	/**
	 * Constructs a {@code NativeIOException} with the specified error code and message.
	 * 
	 * @param errorCode
	 *            the native error code.
	 * @param message
	 *            the error message.
	 */
	public NativeIOException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Gets the native error code.
	 * 
	 * @return the error code.
	 */
	public int getErrorCode() {
		return this.errorCode;
	}
}
