/*
 * Unchecked exception that can carry a HandlebarsError, whose message becomes the exception
 * message.
 */
package com.github.jknack.handlebars;

public class HandlebarsException extends RuntimeException {

    private HandlebarsError details;

    public HandlebarsException(final HandlebarsError details) {
        super(details.message);
        this.details = details;
    }

    /**
     * details stays null with this constructor.
     */
    public HandlebarsException(final Throwable cause) {
        super(cause);
    }

    public HandlebarsException(final HandlebarsError details, final Throwable cause) {
        super(details.message, cause);
        this.details = details;
    }
}
