/*
 * Checked exception declared by molecule transformations; the four constructors forward an
 * optional message and cause to Exception.
 */
package com.beldetia.search.transformation;

public class TransformationException extends Exception {
    public TransformationException() {
    }

    public TransformationException(String message) {
        super(message);
    }

    public TransformationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransformationException(Throwable cause) {
        super(cause);
    }
}
