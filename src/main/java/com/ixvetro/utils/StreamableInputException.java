package com.ixvetro.utils;

/**
 * Unchecked exception thrown when an object cannot be read from its
 * encoding.
 */
public class StreamableInputException extends RuntimeException
{
    public StreamableInputException(String message)
    {
        super(message);
    }
}
