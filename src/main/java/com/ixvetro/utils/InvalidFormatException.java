package com.ixvetro.utils;

/**
 * Unchecked exception thrown when text or data is not in the format
 * expected, such as malformed UTF-8 or a badly written object identifier.
 */
public class InvalidFormatException extends IllegalArgumentException
{
    public InvalidFormatException(String message)
    {
        super(message);
    }
}
