// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.flex;

/**
 * Stand-in for the framework's exception for a missing or unusable configuration value.
 */
public class BadValueException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BadValueException(final String message) {
        super(message);
    }

    public BadValueException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
