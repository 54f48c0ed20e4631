/*
 * Unchecked, so getters such as the JSON parsers of AbstractConfigManager can throw it without
 * declaring it; it only passes a message, a cause or both to RuntimeException.
 */
package com.dianping.lion.client;

/**
 * Unchecked failure of a config lookup or parse.
 */
public class LionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LionException(String message) {
        super(message);
    }

    public LionException(Throwable cause) {
        super(cause);
    }

    public LionException(String message, Throwable cause) {
        super(message, cause);
    }

}
