/*
 * Stand-in for the VM's API: the null-analysis annotation of the embedded Java VM.
 */
package ej.annotation;

/**
 * Marks a field, parameter or return value that may be {@code null}.
 */
public @interface Nullable {
}
