package com.velnenor.simplehome;

/**
 * Indicates that a reflection error has occurred.
 */
public class ReflectException extends RuntimeException {

    /**
     * Fixed so that serialized instances stay readable between builds of this class. Changing it
     * makes older serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -6213149635297151442L;

    /**
     * Constructor with a message.
     *
     * @param message The exception message.
     */
    public ReflectException(String message) {
        super(message);
    }

    /**
     * Constructor with a message and a throwable.
     *
     * @param message The exception message.
     * @param throwable The exception throwable.
     */
    public ReflectException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * No parameters constructor.
     */
    public ReflectException() {
    }

    /**
     * Constructor with a throwable.
     *
     * @param throwable The exception throwable.
     */
    public ReflectException(Throwable throwable) {
        super(throwable);
    }

}
