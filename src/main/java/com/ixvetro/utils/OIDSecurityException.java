package com.ixvetro.utils;

/**
 * Thrown when the signature check of a provider class's JAR fails.
 */
public class OIDSecurityException extends SecurityException
{
    public OIDSecurityException(String message)
    {
        super(message);
    }
}
