// Stand-in for the activation platform's workflow exception (the platform is not part of this project).
package com.hp.ov.activator.mwfm.component;

public class WFException extends Exception {

    public WFException(String message) {
        super(message);
    }

    public WFException(String message, Throwable cause) {
        super(message, cause);
    }
}
