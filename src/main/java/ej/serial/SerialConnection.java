package ej.serial;

import ej.annotation.Nullable;
import ej.bon.Constants;
import ej.sni.NativeIOException;
import ej.sni.NativeResource;
import ej.sni.SNI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An instance of this class represents a connection to a serial port. Connection will automatically be closed if the
 * instance is garbage-collected.
 * 
 * <pre>
 * try (SerialConnection conn = new SerialConnection("COM1")) {
 * 	conn.configure(9600, 8, SerialConnection.PARITY_NONE, SerialConnection.STOPBITS_1);
 * 	// Those operations block if no data is available
 * 	int byte1 = conn.getInputStream().read();
 * 	int byte2 = new DataInputStream(conn.getInputStream()).readInt();
 * 	conn.getOutputStream().write(byte1);
 * } catch (IOException e) {
 * 	// Manage errors
 * }
 * </pre>
 */
public class SerialConnection implements AutoCloseable {

	/** 5 bits per character. */
	public static final int DATABITS_5 = 5;

	/** 6 bits per character. */
	public static final int DATABITS_6 = 6;

	/** 7 bits per character. */
	public static final int DATABITS_7 = 7;

	/** 8 bits per character. */
	public static final int DATABITS_8 = 8;

	/** 9 bits per character. */
	public static final int DATABITS_9 = 9;

	/** No parity bit. */
	public static final int PARITY_NONE = 0;

	/** Odd parity bit. */
	public static final int PARITY_ODD = 1;

	/** Even parity bit. */
	public static final int PARITY_EVEN = 2;

	/** 1 stop bit. */
	public static final int STOPBITS_1 = 0;

	/** 1.5 stop bits. */
	public static final int STOPBITS_1_5 = 1;

	/** 2 stop bits. */
	public static final int STOPBITS_2 = 2;

	/** Constants used internally for Exceptions handling. */
	static final String ERROR_CONNECTION_CLOSED = "Connection closed";

	/** Security manager property, to connect a port should be allowed with SerialConnectionPermission. */
	private static final String SECURITY_MANAGER_ENABLED = "ej.serial.securitymanager.enabled";
	
	// initializes natives
	static {
		// Runs once when the class loads, so the natives are initialized before any constructor
		// can call open.
		SerialConnectionNatives.init();
	}

	/** The native resource identifier */
	private final int connectionId;

	/** The output stream used to write into the serial connection. */
	@Nullable
	OutputStream outputStream;

	/** The input stream used to read from the serial connection. */
	@Nullable
	InputStream inputStream;

	/** Flag set to {@code true} when the connection is closed; {@code false} otherwise. */
	private boolean isClosed;

	/**
	 * Opens a new connection on the specified serial port.
	 * 
	 * @param portName
	 *            The serial port name specifies the port file or device name to be used.
	 * 
	 * @throws IOException
	 *             Thrown if a communication error occurs
	 */
	public SerialConnection(String portName) throws IOException {
		this.connectionId = openConnection(portName);
	}

	/**
	 * Implementation of the connection opening: checks the permission if required, opens the native resource and
	 * registers it to be closed when this instance is garbage-collected.
	 * 
	 * @param portName
	 *            the serial port name used to create the connection
	 * @return the native resource id
	 * @throws IOException
	 *             If a communication error occurred.
	 */
	private int openConnection(String portName) throws IOException {
		// Check that the client has the required permission to open a serial connection.
		if (Constants.getBoolean(SECURITY_MANAGER_ENABLED)) {
			SecurityManager sm = System.getSecurityManager();
			if (sm != null) {
				// The check runs before the native open, so a denied port is never opened. It runs
				// only when the constant is true and a security manager is installed.
				sm.checkPermission(new SerialConnectionPermission(portName));
			}
		}

		// Open a new connection.
		int id = SerialConnectionNatives.open(SNI.toCString(portName));
		// Ensures that the connection closes when garbage-collected.
		long closeFunc = SerialConnectionNatives.getCloseFunction(id);
		// Ties the id to this object, so the native close function runs when the object is
		// garbage-collected, even if close() is never called.
		NativeResource.closeOnGC(id, closeFunc, this);

		return id;
	}

	/**
	 * Configures the serial line settings.
	 * 
	 * @param baudrate
	 *            Baud rate.
	 * @param databits
	 *            Data bits. One of {@link SerialConnection#DATABITS_8}, {@link SerialConnection#DATABITS_7}...
	 * @param parity
	 *            Parity setting. One of {@link SerialConnection#PARITY_ODD}, {@link SerialConnection#PARITY_EVEN}...
	 * @param stopbits
	 *            Stop bits. On of {@link SerialConnection#STOPBITS_1}, {@link SerialConnection#STOPBITS_2}...
	 * 
	 * @throws IOException
	 *             Thrown if a communication error occurs.
	 * @throws IllegalArgumentException
	 *             Thrown if the baudrate is not greater than 0.
	 * @throws IllegalArgumentException
	 *             Thrown if the number of data bits does not match one of
	 *             {@link SerialConnection#DATABITS_5} to {@link SerialConnection#DATABITS_9}.
	 * @throws IllegalArgumentException
	 *             Thrown if the specified parity bit does not match one of {@link SerialConnection#PARITY_NONE} to
	 *             {@link SerialConnection#PARITY_EVEN}.
	 * @throws IllegalArgumentException
	 *             Thrown if the specified stop bit setting does not match one of {@link SerialConnection#STOPBITS_1}
	 *             to {@link SerialConnection#STOPBITS_2}.
	 * @throws SerialConfigurationException
	 *             If one of the specified parameters is not supported.
	 * 
	 */
	public void configure(int baudrate, int databits, int parity, int stopbits) throws IOException {
		// Checked first, so a closed connection reports "Connection closed" even when the
		// arguments are also illegal.
		checkIsOpen();
		// Only range checks. A value in range can still be rejected by the native layer as
		// unsupported.
		validateLineParameters(baudrate, databits, parity, stopbits);
		try {
			SerialConnectionNatives.configure(this.connectionId, baudrate, databits, parity, stopbits);
		} catch (NativeIOException e) {
			// Only this error code is mapped. Any other NativeIOException propagates unchanged.
			if (e.getErrorCode() == SerialIOExceptions.UNSUPPORTED_CONFIG) {
				throw new SerialConfigurationException(e.getMessage(), e);
			}
			throw e;
		}
	}

	/**
	 * Returns the {@link InputStream} of the port which allows to perform serial read operations, using
	 * {@link InputStream#read()} and {@link InputStream#read(byte[])}.
	 * 
	 * @return the inputStream.
	 * 
	 * @throws IOException
	 *             Thrown if connection is closed.
	 */
	public final synchronized InputStream getInputStream() throws IOException {
		checkIsOpen();
		InputStream inputStream = this.inputStream;

		// Created lazily under this method's lock, so every caller gets the same stream instance
		// for the life of the connection.
		if (inputStream == null) {
			inputStream = new SerialConnectionInputStream(this);
			this.inputStream = inputStream;
		}

		return inputStream;
	}

	/**
	 * Returns the {@link OutputStream} of the port which allows to perform serial write operations using
	 * {@link OutputStream#write(int)} and {@link OutputStream#write(byte[])}.
	 * 
	 * @return the outputStream.
	 * 
	 * @throws IOException
	 *             Thrown if connection is closed.
	 */
	public final synchronized OutputStream getOutputStream() throws IOException {
		checkIsOpen();
		OutputStream outputStream = this.outputStream;

		// Same lazy single-instance rule as getInputStream, under the same object lock.
		if (outputStream == null) {
			outputStream = new SerialConnectionOutputStream(this);
			this.outputStream = outputStream;
		}

		return outputStream;
	}

	/**
	 * Closes this connection.
	 * 
	 * @throws IOException
	 *             Thrown if a communication error occurs.
	 */
	@Override
	public void close() throws IOException {
		// Do not close already closed connection. This check avoids
		// closing a different connection if this current one has already
		// being closed but the id has been reallocated for another connection.
		if (!isClosed) {
			// Set before the native call, so if the native close throws, the connection stays
			// marked closed and a second close() does nothing.
			isClosed = true;
			SerialConnectionNatives.close(this.connectionId);
		}
	}

	/**
	 * Indicates whether this connection is closed.
	 * 
	 * @return {@code true} if the connection has been closed, otherwise {@code false}.
	 */
	public boolean isClosed() {
		return this.isClosed;
	}

	/**
	 * Returns the native handle of this port.
	 * 
	 * @return the native resource id
	 */
	int getId() {
		return this.connectionId;
	}

	/**
	 * Verifies that this connection is opened.
	 * 
	 * @throws IOException
	 *             if this serial port is closed.
	 */
	void checkIsOpen() throws IOException {
		// Called before each native call by configure and both streams.
		if (this.isClosed) {
			throw new IOException(ERROR_CONNECTION_CLOSED);
		}
	}

	/**
	 * Checks parameters for {@link #configure(int, int, int, int)}. Throws a {@link IllegalArgumentException} is one
	 * of the specified arguments is illegal.
	 */
	private static void validateLineParameters(int baudrate, int databits, int parity, int stopbits) {
		StringBuilder builder = null;
		if (baudrate <= 0) {
			// Every illegal value is collected into one message. For example, configure(0, 10, 1,
			// 0) gives "Illegal arguments: baudrate=0 databits=10".
			builder = lazyIllegalReason(builder).append(" baudrate=").append(baudrate);
		}
		if (databits < DATABITS_5 || databits > DATABITS_9) {
			builder = lazyIllegalReason(builder).append(" databits=").append(databits);
		}
		if (parity < PARITY_NONE || parity > PARITY_EVEN) {
			builder = lazyIllegalReason(builder).append(" parity=").append(parity);
		}
		if (stopbits < STOPBITS_1 || stopbits > STOPBITS_2) {
			builder = lazyIllegalReason(builder).append(" stopbits=").append(stopbits);
		}
		if (builder != null) {
			throw new IllegalArgumentException(builder.toString());
		}
	}

	/** Lazy initialization of the string builder used to construct the IllegalArgumentException message. */
	private static StringBuilder lazyIllegalReason(@Nullable StringBuilder b) {
		if (b == null) {
			// Created only on the first illegal value, so a valid call allocates nothing.
			b = new StringBuilder(64).append("Illegal arguments:"); // $NON-NLS-1$
		}
		return b;
	}
}
