package com.ixvetro.utils;

import java.io.IOException;

/**
 * Thrown when input data is not of the expected form or content.
 */
public class InvalidInputException extends IOException
{
    public InvalidInputException(String message)
    {
        super(message);
    }

    public InvalidInputException(Throwable cause)
    {
        super(cause);
    }
}
