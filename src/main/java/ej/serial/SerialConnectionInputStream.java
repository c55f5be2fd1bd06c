package ej.serial;

import ej.serial.support.ArrayTools;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream which reads data from a serial port. Provides {@link #read()}, {@link #read(byte[])} and
 * {@link #available()} accessors to the serial port. Note the {@link #read()} method will always block until at
 * least one byte of data is available.
 * 
 */
class SerialConnectionInputStream extends InputStream {

	private final SerialConnection connection;

	/**
	 * Creates a serial port input stream for the specified serial connection.
	 * 
	 * @param connection
	 *            the serial port connection to stream.
	 */
	public SerialConnectionInputStream(SerialConnection connection) {
		this.connection = connection;
	}

	/**
	 * Reads the next byte of data from the input stream.
	 * <p>
	 * This method behaves the same as {@link SerialConnectionNatives#read(int, byte[], int, int)}.
	 * 
	 * @return the byte read from this input stream.
	 * @throws IOException
	 *             Thrown if the connection is closed, or a communication error occurs.
	 */
	@Override
	public int read() throws IOException {
		final SerialConnection connection = this.connection;

		connection.checkIsOpen();

		// Retries while the native read returns 0. The result is masked to 0..255, so a received
		// 0xFF returns 255 and is never confused with -1.
		byte[] singleByteArray = new byte[1];
		do {
			int read = SerialConnectionNatives.read(connection.getId(), singleByteArray, 0, 1);
			assert read == 1 || read == 0;
			if (read == 0) {
				continue;
			}
			// One byte has been read: return it as an unsigned value.
			return singleByteArray[0] & 0xff;
		} while (true);
	}

	/**
	 * Reads up to {@code len} bytes of data from the input stream into an array of bytes.
	 * <p>
	 * This method behaves the same as {@link SerialConnectionNatives#read(int, byte[], int, int)}.
	 * 
	 * @return the total number of bytes read into the buffer, or {@code -1} if there is no more data because the end of
	 *         the stream has been reached.
	 * @throws IOException
	 *             Thrown if the connection is closed, or a communication error occurs.
	 * @throws NullPointerException
	 *             if {@code b} is {@code null}.
	 * @throws IndexOutOfBoundsException
	 *             if {@code off} is negative, {@code len} is negative, or {@code len} is greater than
	 *             {@code b.length - off}.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final SerialConnection connection = this.connection;

		connection.checkIsOpen();
		// Checked before the native call, so the native layer only receives an in-range offset and
		// length. A null b throws NullPointerException here.
		ArrayTools.checkBounds(b.length, off, len);

		// The native count is returned unchanged.
		return SerialConnectionNatives.read(connection.getId(), b, off, len);
	}

	/**
	 * Returns the number of bytes that can be read from this input stream without blocking.
	 * <p>
	 * This method behaves the same as {@link SerialConnectionNatives#available(int)}.
	 * 
	 * @return the number of available bytes which can be read.
	 * @throws IOException
	 *             Thrown if the connection is closed, or a communication error occurs.
	 */
	@Override
	public int available() throws IOException {
		final SerialConnection connection = this.connection;

		connection.checkIsOpen();

		return SerialConnectionNatives.available(connection.getId());
	}

	/**
	 * Closes this stream and releases any system resources associated with it. If the stream is already closed then
	 * invoking this method has no effect.
	 * 
	 * @throws IOException
	 *             thrown if the stream cannot be closed.
	 */
	@Override
	public void close() throws IOException {
		// Closes the whole connection, including the output stream. Closing again is a no-op
		// because of the connection's isClosed flag.
		this.connection.close();
	}
}
