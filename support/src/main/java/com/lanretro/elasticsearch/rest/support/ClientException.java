package com.lanretro.elasticsearch.rest.support;

/**
 * A failure to read what the Elasticsearch client received.
 */
public class ClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
