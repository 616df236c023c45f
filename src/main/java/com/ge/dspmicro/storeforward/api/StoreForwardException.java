package com.ge.dspmicro.storeforward.api;

/**
 * Unchecked failure of the store.
 */
public class StoreForwardException extends RuntimeException {
    /**
     * Unchecked, so store methods can throw it without declaring it; construction of a
     * configuration without a name or pid throws it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public StoreForwardException(String message) {
        super(message);
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public StoreForwardException(String message, Throwable cause) {
        super(message, cause);
    }
}
