package ej.serial.support;

/**
 * Provides some array utilities.
 * 
 */
public final class ArrayTools {

	private ArrayTools() {
	}

	/**
	 * Checks the bounds of an array.
	 * 
	 * <pre>
	 * checkBounds(...);
	 * for (int i = 0; i &lt; len; i++) {
	 * 	use b[off + i] without bounds checks//
	 * }
	 * </pre>
	 * 
	 * @param arrayLength
	 *            the array's length in characters/bytes.
	 * @param offset
	 *            the start position in array.
	 * @param length
	 *            the number of characters/bytes.
	 * @see IndexOutOfBoundsException
	 */
	public static void checkBounds(int arrayLength, int offset, int length) {
		if (!checkBoundsInternal(arrayLength, offset, length)) {
			throw new IndexOutOfBoundsException();
		}
	}

	/** Returns true if arguments are valid. Returns false otherwise. */
	private static boolean checkBoundsInternal(int arrayLength, int offset, int length) {
		// The sum can overflow int. For example, offset 1 and length Integer.MAX_VALUE wrap to a
		// negative value, which the last test rejects.
		int offsetPlusLength = offset + length;
		if (offset < 0 || length < 0 //
				|| offsetPlusLength > arrayLength //
				|| offsetPlusLength < 0) {
			return false;
		}
		return true;
	}

}
