// Replacement for the ESC/POS printer library's EscPosConnectionException: a printer connection failed.
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }
}
