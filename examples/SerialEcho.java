import ej.serial.SerialConnection;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Writes its second argument to the serial port named by its first argument, reads as many bytes back and prints
 * them: on a loopback port, it prints what it was given.
 */
public class SerialEcho {

	public static void main(String[] args) {
		try (SerialConnection conn = new SerialConnection(args[0])) {
			conn.configure(9600, SerialConnection.DATABITS_8, SerialConnection.PARITY_NONE,
					SerialConnection.STOPBITS_1);
			byte[] message = args[1].getBytes();
			conn.getOutputStream().write(message);
			byte[] echo = new byte[message.length];
			// Blocks until all the bytes are back.
			new DataInputStream(conn.getInputStream()).readFully(echo);
			System.out.println(new String(echo));
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}
}
