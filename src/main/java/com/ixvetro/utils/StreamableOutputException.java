package com.ixvetro.utils;

/**
 * Unchecked exception thrown when an object cannot be written to a
 * stream or byte array.
 */
public class StreamableOutputException extends RuntimeException
{
    public StreamableOutputException(String message)
    {
        super(message);
    }

    public StreamableOutputException(Throwable cause)
    {
        super(cause);
    }
}
