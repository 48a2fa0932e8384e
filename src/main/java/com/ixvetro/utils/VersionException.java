package com.ixvetro.utils;

import java.math.BigInteger;

/**
 * Thrown when an encoding carries a version number other than the one
 * supported.
 */
public class VersionException extends InvalidInputException
{
    public VersionException(BigInteger found, int expected)
    {
        super("Unsupported version " + found + ", expected " + expected);
    }
}
