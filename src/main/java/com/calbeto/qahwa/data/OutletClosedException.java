/*
 * Checked exception type carrying an optional message and no extra fields.
 */
package com.calbeto.qahwa.data;

public class OutletClosedException extends Exception {

    public OutletClosedException() {
        super();
    }

    public OutletClosedException(String message) {
        super(message);
    }
}
