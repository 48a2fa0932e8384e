package com.ixvetro.ASN1;

import java.io.IOException;

/**
 * Thrown when an ASN.1 encoding is malformed or does not have the
 * expected type or structure.
 */
public class ASN1FormatException extends IOException
{
    public ASN1FormatException(String message)
    {
        super(message);
    }
}
