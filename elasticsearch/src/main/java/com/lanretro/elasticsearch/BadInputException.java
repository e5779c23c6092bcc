package com.lanretro.elasticsearch;

/**
 * A request whose headers or parameters are found to be bad. The code goes into the 400 reply.
 */
public class BadInputException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public BadInputException(final String message, final int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
