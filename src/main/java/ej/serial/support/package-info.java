/**
 * Makes references in the support package non-null by default for annotation-based null checking.
 */
@NonNullByDefault
package ej.serial.support;

import ej.annotation.NonNullByDefault;
