package ej.serial;

import ej.serial.support.ArrayTools;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream which writes data to a serial connection. Provides {@link #write(int)} and {@link #write(byte[])}
 * methods to write data to the serial port.
 * 
 */
class SerialConnectionOutputStream extends OutputStream {

	private final SerialConnection connection;

	/**
	 * Creates an serial port output stream for the specified connection.
	 * 
	 * @param connection
	 *            The serial port connection to stream.
	 */
	public SerialConnectionOutputStream(SerialConnection connection) {
		this.connection = connection;
	}

	/**
	 * Writes the specified byte to this output stream.
	 * <p>
	 * This method behaves the same as {@link SerialConnectionNatives#write(int, byte[], int, int)}.
	 * 
	 * @param b
	 *            the byte to write.
	 * 
	 * @throws IOException
	 *             Thrown if the connection is closed, or a communication error occurs.
	 */
	@Override
	public void write(int b) throws IOException {
		final SerialConnection connection = this.connection;

		connection.checkIsOpen();

		// Only the low 8 bits are sent, as OutputStream requires. For example, write(0x1FF) sends
		// 0xFF. A new one-byte array is allocated on each call.
		SerialConnectionNatives.write(connection.getId(), new byte[] { (byte) b }, 0, 1);
	}

	/**
	 * Writes {@code len} bytes from the specified byte array {@code b} starting at offset {@code off} to this output
	 * stream.
	 * <p>
	 * This method behaves the same as {@link SerialConnectionNatives#write(int, byte[], int, int)}.
	 * 
	 * @param b
	 *            the data.
	 * @param off
	 *            the start offset in the data.
	 * @param len
	 *            the number of bytes to write.
	 * 
	 * @throws IOException
	 *             Thrown if the connection is closed, or a communication error occurs.
	 * @throws NullPointerException
	 *             if {@code b} is {@code null}.
	 * @throws IndexOutOfBoundsException
	 *             if {@code off} is negative, {@code len} is negative, or {@code len} is greater than
	 *             {@code b.length - off}.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		final SerialConnection connection = this.connection;

		connection.checkIsOpen();
		// Checked before the native call. A len of 0 passes the check and still reaches the native
		// write.
		ArrayTools.checkBounds(b.length, off, len);

		SerialConnectionNatives.write(connection.getId(), b, off, len);
	}

	/**
	 * Flushes this output stream and forces any buffered output bytes to be written out to the serial port.
	 * <p>
	 * This method behaves the same as {@link SerialConnectionNatives#flush(int)}.
	 * 
	 * @throws IOException
	 *             Thrown if the connection is closed, or a communication error occurs.
	 */
	@Override
	public void flush() throws IOException {
		final SerialConnection connection = this.connection;

		connection.checkIsOpen();

		// Blocks until the bytes already written have been transmitted by the driver.
		SerialConnectionNatives.flush(connection.getId());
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
		// Closes the whole connection, so the input stream fails afterwards too.
		this.connection.close();
	}
}
