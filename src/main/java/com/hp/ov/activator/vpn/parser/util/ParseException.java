/*
 * Checked exception that carries a message and, optionally, the exception that caused it.
 */
package com.hp.ov.activator.vpn.parser.util;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
