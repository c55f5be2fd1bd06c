/*
 * Stand-in for the VM's API: the build-time constants of the embedded Java VM, read here from the JVM's system
 * properties.
 */
package ej.bon;

/**
 * Gives the constants the application was built with.
 */
public final class Constants {

	private Constants() {
	}

	/**
	 * Gets a boolean constant.
	 * 
	 * @param name
	 *            the constant's name.
	 * @return {@code true} if the system property of that name is {@code "true"}, {@code false} otherwise (also when
	 *         it is unset).
	 */
	public static boolean getBoolean(String name) {
		return Boolean.getBoolean(name);
	}
}
