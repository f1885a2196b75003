/*
 * Checked exception thrown when a query references an attribute its stream lacks.
 */
package org.brinonor.core.exception;

public class InvalidQueryException extends Exception {

    public InvalidQueryException(String message) {
        super(message);
    }
}
