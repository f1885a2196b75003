/*
 * Checked exception type with only the default constructor, adding no state.
 */
package org.brinonor.core.exception;

public class SiddhiException extends Exception {
}
