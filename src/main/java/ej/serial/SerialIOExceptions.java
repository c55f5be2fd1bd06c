package ej.serial;

/**
 * Constant used to handle {@link ej.sni.NativeIOException} within the library.
 * 
 */
final class SerialIOExceptions {
	/**
	 * These values must match the codes the native layer puts in NativeIOException.
	 */
	private SerialIOExceptions() {
	}

	/** Generic IOException code. */
	static final int GENERIC = 0;

	/** Unsupported configuration code. */
	static final int UNSUPPORTED_CONFIG = 1;
}
