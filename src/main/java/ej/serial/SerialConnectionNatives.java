package ej.serial;

import ej.sni.NativeIOException;

/**
 * Contains all native methods used by serial connections.
 * 
 */
public class SerialConnectionNatives {
	/**
	 * No instances. Every method is static and takes the id returned by open. Errors arrive as
	 * NativeIOException carrying a code from SerialIOExceptions. read returns 0 once the
	 * connection is closed instead of blocking, and available greater than 0 means read can be
	 * called. getCloseFunction supplies the close hook that SerialConnection registers for garbage
	 * collection, so the id must still be valid when that call is made.
	 */
	private SerialConnectionNatives() {
	}

	/**
	 * Initializes natives used by this class.
	 */
	public static native void init();

	/**
	 * Opens a serial connection to the specified port name.
	 * 
	 * @param portName
	 *            Serial port name.
	 * @return the connection id.
	 * @throws NativeIOException
	 *             <br/>
	 *             If an I/O error occurs.
	 *             <ul>
	 *             <li><i>Error Code:</i> {@link SerialIOExceptions#GENERIC}</li>
	 *             </ul>
	 */
	public static native int open(byte[] portName) throws NativeIOException;

	/**
	 * Enables a serial connection with a specified line settings, or modifies the line configuration of an open serial
	 * connection.
	 * 
	 * @param connectionId
	 *            The connection identifier.
	 * @param baudrate
	 *            Baud rate.
	 * @param databits
	 *            Data bits. Using one of the defined values
	 * @param parity
	 *            Parity setting. Use one of the defined values.
	 * @param stopbits
	 *            Stop bits. Use one of the defined values.
	 * @throws NativeIOException
	 *             <br/>
	 *             If an I/O error occurs.
	 *             <ul>
	 *             <li><i>Error Code:</i> {@link SerialIOExceptions#GENERIC}</li>
	 *             <li><i>Error Code:</i> {@link SerialIOExceptions#UNSUPPORTED_CONFIG}</li>
	 *             </ul>
	 */
	public static native void configure(final int connectionId, final int baudrate, final int databits, final int parity, final int stopbits) throws NativeIOException;

	/**
	 * Reads up to {@code len} bytes of data from the serial connection into an array of bytes.
	 * <p>
	 * Following behavior occurs :
	 * <ul>
	 * <li>if no data are available, and if the connection is not closed, blocks until at least one byte of data can be
	 * read or until the {@link SerialConnection connection is closed}
	 * <li>if the connection is closed, returns 0
	 * <li>if at least one byte of data is available, then the method will behave as a read operation returning the
	 * number of read bytes.
	 * </ul>
	 * 
	 * @param connectionId
	 *            The connection identifier.
	 * @param buffer
	 *            The buffer where read data will be stored.
	 * @param offset
	 *            The start offset of the buffer.
	 * @param len
	 *            The maximal number of bytes to be copied.
	 * @return the total number of bytes copied to the buffer.
	 * @throws NativeIOException
	 *             <br/>
	 *             If an I/O error occurs.
	 *             <ul>
	 *             <li><i>Error Code:</i> {@link SerialIOExceptions#GENERIC}</li>
	 *             </ul>
	 */
	public static native int read(final int connectionId, final byte[] buffer, final int offset, final int len) throws NativeIOException;

	/**
	 * Returns the number of received bytes which are available to read. The returned number is greater than 0 if
	 * {@link #read(int, byte[], int, int)} can be called.
	 * 
	 * @param connectionId
	 *            The connection identifier.
	 * @return the total number of bytes which are available to read.
	 * 
	 * @throws NativeIOException
	 *             <br/>
	 *             If an I/O error occurs.
	 *             <ul>
	 *             <li><i>Error Code:</i> {@link SerialIOExceptions#GENERIC}</li>
	 *             </ul>
	 */
	public static native int available(final int connectionId) throws NativeIOException;

	/**
	 * Writes {@code len} bytes from the specified byte array buffer starting at offset {@code off} to this serial
	 * connection.
	 * 
	 * @param connectionId
	 *            The connection identifier.
	 * @param buffer
	 *            The source buffer, byte array, from which data will be written.
	 * @param offset
	 *            The start offset of the buffer.
	 * @param len
	 *            The maximal number of bytes to be written.
	 * 
	 * @throws NativeIOException
	 *             <br/>
	 *             If an I/O error occurs.
	 *             <ul>
	 *             <li><i>Error Code:</i> {@link SerialIOExceptions#GENERIC}</li>
	 *             </ul>
	 */
	public static native void write(final int connectionId, final byte[] buffer, final int offset, final int len) throws NativeIOException;

	/**
	 * Waits until all output written with the {@link #write(int, byte[], int, int)} methods hardware driver are
	 * transmitted to the serial port.
	 *
	 * @param connectionId
	 *            The connection identifier.
	 * @throws NativeIOException
	 *             <br/>
	 *             If an I/O error occurs.
	 *             <ul>
	 *             <li><i>Error Code:</i> {@link SerialIOExceptions#GENERIC}</li>
	 *             </ul>
	 */
	public static native void flush(final int connectionId) throws NativeIOException;

	/**
	 * Closes a given native resource and all the associated resources.
	 * 
	 * @param connectionId
	 *            The connection identifier.
	 * @throws NativeIOException
	 *             <br/>
	 *             If an I/O error occurs.
	 *             <ul>
	 *             <li><i>Error Code:</i> {@link SerialIOExceptions#GENERIC}</li>
	 *             </ul>
	 */
	public static native void close(final int connectionId) throws NativeIOException;

	/**
	 * Gets the address of the {@link SerialConnectionNatives SerialConnectionNatives.close()} method.
	 * 
	 * @param connectionId
	 *            The connection identifier.
	 * @return the address of the method that closes any connection.
	 */
	public static native long getCloseFunction(final int connectionId);
}
