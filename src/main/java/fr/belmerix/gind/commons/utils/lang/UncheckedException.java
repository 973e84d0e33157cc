/*
 * Wraps any Throwable as the cause of an unchecked exception.
 */
package fr.belmerix.gind.commons.utils.lang;

public class UncheckedException extends RuntimeException {

	public UncheckedException(Throwable cause) {
		super(cause);
	}
}
