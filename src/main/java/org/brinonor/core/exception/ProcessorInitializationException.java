/*
 * Checked exception type with no message or state of its own.
 */
package org.brinonor.core.exception;

public class ProcessorInitializationException extends Exception {
}
