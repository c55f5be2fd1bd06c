package ej.serial;

import java.security.BasicPermission;

/**
 * The permission to open a serial port, named after the port. A security manager grants or denies it when the
 * constant {@code ej.serial.securitymanager.enabled} is {@code true}.
 */
@SuppressWarnings("serial")
public class SerialConnectionPermission extends BasicPermission {

	/**
	 * Creates the permission to open the specified serial port.
	 * 
	 * @param portName
	 *            the serial port name.
	 */
	public SerialConnectionPermission(String portName) {
		super(portName);
	}
}
