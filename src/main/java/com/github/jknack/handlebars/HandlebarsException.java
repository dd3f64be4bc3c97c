package com.github.jknack.handlebars;

import app.template.ErrorDetails;

public class HandlebarsException extends RuntimeException {

    private ErrorDetails details;

    public HandlebarsException(final ErrorDetails details) {
        super(details.message);
        this.details = details;
    }

    public HandlebarsException(final Throwable cause) {
        super(cause);
    }

    public HandlebarsException(final ErrorDetails details, final Throwable cause) {
        super(details.message, cause);
        this.details = details;
    }
}
