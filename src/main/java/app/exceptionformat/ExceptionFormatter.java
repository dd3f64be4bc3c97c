/*
 * Contract for turning a message string into a formatted exception message.
 */
package app.exceptionformat;

public interface ExceptionFormatter {
    String format(String message);
}
