/*
 * Stand-in for the VM's API: the helpers of the embedded Java VM's native interface.
 */
package ej.sni;

/**
 * Converts Java values for native functions.
 */
public final class SNI {

	private SNI() {
	}

	/**
	 * Converts a string to a C string.
	 * 
	 * @param string
	 *            the string to convert.
	 * @return the bytes of the string in the platform's charset, followed by a NUL byte.
	 */
	public static byte[] toCString(String string) {
		byte[] bytes = string.getBytes();
		byte[] cString = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, cString, 0, bytes.length);
		return cString;
	}
}
