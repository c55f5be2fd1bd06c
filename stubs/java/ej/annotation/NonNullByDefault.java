/*
 * Stand-in for the VM's API: the null-analysis annotation of the embedded Java VM.
 */
package ej.annotation;

/**
 * Marks a package whose parameters and return values are non-null unless annotated {@link Nullable}.
 */
public @interface NonNullByDefault {
}
