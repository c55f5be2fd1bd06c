/*
 * Runs the serial library against two pseudo-terminals that socat links, started once before all
 * tests and destroyed after them. Tests share that process and the fixed port paths under target.
 * Helpers open a port at 9600 8N1, poll for bytes that have arrived, and count this process's
 * descriptors on a device through /proc/self/fd, which shows whether an unreferenced connection is
 * closed after garbage collection. The security-manager test sets a system property and the global
 * security manager, then restores both in a finally block so that later tests run without them.
 */
package ej.serial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ej.sni.NativeIOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs each job of the library over a pair of linked pseudo-terminals made by socat: what one end writes, the other
 * reads.
 * A test whose read waits for bytes that never come fails after 20 seconds instead of hanging the build.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SerialConnectionTest {

	private static final String PORT_A = "target/ttyA";
	private static final String PORT_B = "target/ttyB";
	private static final String MISSING_PORT = "target/noSuchPort";

	private static Process socat;

	@BeforeAll
	static void startLine() throws Exception {
		// With raw and echo=0, each pty passes bytes unchanged and sends nothing back, so what one
		// end writes arrives once on the other; link= makes the symlinks at the two paths.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT_A, "pty,raw,echo=0,link=" + PORT_B).start();
		// socat creates the links asynchronously, so this waits up to 100 × 50 ms = 5 s for both;
		// if they never appear the loop simply ends and the tests fail when opening the ports.
		for (int i = 0; i < 100 && !(new File(PORT_A).exists() && new File(PORT_B).exists()); i++) {
			Thread.sleep(50);
		}
	}

	@AfterAll
	static void stopLine() {
		socat.destroy();
	}

	private static SerialConnection open8N1(String port) throws IOException {
		SerialConnection conn = new SerialConnection(port);
		conn.configure(9600, SerialConnection.DATABITS_8, SerialConnection.PARITY_NONE, SerialConnection.STOPBITS_1);
		return conn;
	}

	@Test
	void opensAndConfigures() throws IOException {
		try (SerialConnection conn = new SerialConnection(PORT_A)) {
			conn.configure(115200, SerialConnection.DATABITS_7, SerialConnection.PARITY_EVEN,
					SerialConnection.STOPBITS_2);
		}
		// Opening a path that does not exist throws an IOException.
		assertThrows(IOException.class, () -> new SerialConnection(MISSING_PORT));
	}

	@Test
	void configureRules() throws IOException {
		try (SerialConnection conn = new SerialConnection(PORT_A)) {
			IllegalArgumentException illegal = assertThrows(IllegalArgumentException.class,
					() -> conn.configure(0, 10, SerialConnection.PARITY_NONE, SerialConnection.STOPBITS_1));
			// Only baudrate and databits are out of range here, and the message names just those
			// two.
			assertEquals("Illegal arguments: baudrate=0 databits=10", illegal.getMessage());

			SerialConfigurationException unsupported = assertThrows(SerialConfigurationException.class,
					() -> conn.configure(9600, SerialConnection.DATABITS_8, SerialConnection.PARITY_NONE,
							SerialConnection.STOPBITS_1_5));
			// An unsupported configuration is wrapped, with the native exception as its cause
			// carrying the UNSUPPORTED_CONFIG code.
			assertEquals(SerialIOExceptions.UNSUPPORTED_CONFIG,
					((NativeIOException) unsupported.getCause()).getErrorCode());

			conn.close();
			// The closed check comes before argument checks: even illegal arguments give
			// ERROR_CONNECTION_CLOSED.
			IOException closed = assertThrows(IOException.class, () -> conn.configure(0, 10, 7, 7));
			assertEquals(SerialConnection.ERROR_CONNECTION_CLOSED, closed.getMessage());
		}
		// A file that is no tty fails as a generic error, not as an unsupported configuration.
		try (SerialConnection conn = new SerialConnection("pom.xml")) {
			NativeIOException generic = assertThrows(NativeIOException.class, () -> conn.configure(9600,
					SerialConnection.DATABITS_8, SerialConnection.PARITY_NONE, SerialConnection.STOPBITS_1));
			assertEquals(SerialIOExceptions.GENERIC, generic.getErrorCode());
		}
	}

	@Test
	void writesOnOneEndAndReadsOnTheOther() throws Exception {
		try (SerialConnection a = open8N1(PORT_A); SerialConnection b = open8N1(PORT_B)) {
			OutputStream out = a.getOutputStream();
			InputStream in = b.getInputStream();

			// write(int) sends only the low 8 bits, so 0x1FF goes out as 0xFF, which read returns
			// unsigned as 255.
			out.write(0x1FF);
			assertEquals(255, in.read());

			byte[] sent = { 0, 1, 2, 3, 4, 5 };
			// Sends sent[1] to sent[4], the bytes 1, 2, 3, 4.
			out.write(sent, 1, 4);
			out.flush();
			// Waits for all four bytes, since a read can return fewer than requested when the
			// bytes arrive in parts.
			assertEquals(4, waitForAvailable(in, 4));
			byte[] received = new byte[6];
			// Asks for up to 5 bytes from index 1; only 4 are there, so read returns 4 and
			// received[0] and received[5] stay 0.
			assertEquals(4, in.read(received, 1, 5));
			assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 0 }, received);
		}
	}

	/** Waits until the input stream has at least {@code count} bytes, at most five seconds, and returns them. */
	private static int waitForAvailable(InputStream in, int count) throws Exception {
		for (int i = 0; i < 100 && in.available() < count; i++) {
			Thread.sleep(50);
		}
		return in.available();
	}

	@Test
	void streamsCheckBounds() throws IOException {
		try (SerialConnection conn = open8N1(PORT_A)) {
			byte[] b = new byte[4];
			InputStream in = conn.getInputStream();
			OutputStream out = conn.getOutputStream();
			assertThrows(IndexOutOfBoundsException.class, () -> in.read(b, -1, 1));
			// Offset 2 plus length 3 is 5, past the array's 4 bytes.
			assertThrows(IndexOutOfBoundsException.class, () -> in.read(b, 2, 3));
			assertThrows(IndexOutOfBoundsException.class, () -> out.write(b, 0, -1));
			// 1 + Integer.MAX_VALUE overflows int to a negative sum, and the write is still
			// expected to be rejected.
			assertThrows(IndexOutOfBoundsException.class, () -> out.write(b, 1, Integer.MAX_VALUE));
		}
	}

	@Test
	void closes() throws IOException {
		SerialConnection byInput = new SerialConnection(PORT_A);
		// Closing either stream closes the whole connection, as isClosed shows; the later
		// conn.close() after out.close() is expected not to throw.
		byInput.getInputStream().close();
		assertTrue(byInput.isClosed());

		SerialConnection conn = open8N1(PORT_A);
		InputStream in = conn.getInputStream();
		OutputStream out = conn.getOutputStream();
		out.close();
		assertTrue(conn.isClosed());
		conn.close();
		// Every operation on the closed connection must fail with the same message.
		for (IOException closed : new IOException[] { assertThrows(IOException.class, () -> in.read()),
				assertThrows(IOException.class, () -> out.write(1)),
				assertThrows(IOException.class, () -> conn.getInputStream()),
				assertThrows(IOException.class, () -> conn.configure(9600, SerialConnection.DATABITS_8,
						SerialConnection.PARITY_NONE, SerialConnection.STOPBITS_1)) }) {
			assertEquals(SerialConnection.ERROR_CONNECTION_CLOSED, closed.getMessage());
		}
	}

	@Test
	void closesWhenCollected() throws Exception {
		// Resolves the symlink to the real pty device, because the links in /proc/self/fd name the
		// device, not target/ttyA.
		Path pty = Paths.get(PORT_A).toRealPath();
		long before = descriptorsOf(pty);
		// The connection is dropped at once, so only the collection of its owner can close the
		// descriptor.
		new SerialConnection(PORT_A);
		assertEquals(before + 1, descriptorsOf(pty));
		// System.gc() only requests a collection, so this retries for up to 5 s.
		for (int i = 0; i < 100 && descriptorsOf(pty) > before; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertEquals(before, descriptorsOf(pty));
	}

	/** Counts this process's descriptors open on the file. */
	private static long descriptorsOf(Path file) throws IOException {
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file);
				} catch (IOException e) {
					return false; // closed while listed
				}
			}).count();
		}
	}

	@Test
	@SuppressWarnings("removal")
	void securityManagerGrantsPorts() throws IOException {
		// Made before the manager is installed, so that checking a permission loads no class.
		Permission denied = new SerialConnectionPermission(MISSING_PORT);
		SecurityManager denyMissingPort = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
				// BasicPermission equality compares class and name, so only opening MISSING_PORT
				// is denied and every other check, including the test framework's, passes.
				if (denied.equals(perm)) {
					throw new SecurityException(perm.getName());
				}
			}
		};
		System.setSecurityManager(denyMissingPort);
		try {
			// Unset, the manager is not asked: the port's absence is what fails.
			assertThrows(NativeIOException.class, () -> new SerialConnection(MISSING_PORT));

			// The library reads this through Constants.getBoolean, which here returns true only
			// for the string "true".
			System.setProperty("ej.serial.securitymanager.enabled", "true");
			// Denied before the native open, which would throw an IOException.
			assertThrows(SecurityException.class, () -> new SerialConnection(MISSING_PORT));
			// PORT_A is not denied, so it opens with the manager active.
			new SerialConnection(PORT_A).close();
		} finally {
			// Restored even when an assertion fails, so later tests run without the property or
			// the manager.
			System.clearProperty("ej.serial.securitymanager.enabled");
			System.setSecurityManager(null);
		}
	}
}
