/*
 * Stand-in for the VM's API: the native resources of the embedded Java VM, closed here by a java.lang.ref.Cleaner
 * through the native stand-in (stubs/native/serial_natives.c).
 */
package ej.sni;

import java.lang.ref.Cleaner;

/**
 * Closes native resources whose owner has been garbage-collected.
 */
public final class NativeResource {

	private static final Cleaner CLEANER = Cleaner.create();

	private NativeResource() {
	}

	/**
	 * Registers a native resource to be closed once its owner is unreachable.
	 * 
	 * @param resource
	 *            the native resource id.
	 * @param closeFunction
	 *            the address of the native function that takes the id and closes the resource.
	 * @param owner
	 *            the object whose collection closes the resource.
	 */
	public static void closeOnGC(int resource, long closeFunction, Object owner) {
		CLEANER.register(owner, () -> callCloseFunction(closeFunction, resource));
	}

	/** Calls the native function at the address {@code closeFunction} with {@code resource}. */
	private static native void callCloseFunction(long closeFunction, int resource);
}
