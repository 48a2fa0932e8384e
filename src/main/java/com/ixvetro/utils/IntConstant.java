package com.ixvetro.utils;

/**
 * Base class for typed int constants that carry a description.
 */
public class IntConstant
{
    /** The int value of this constant. */
    protected final int value;

    /** The text describing this constant. */
    protected final String description;

    protected IntConstant(int value, String description)
    {
        this.value = value;
        this.description = description;
    }

    public String toString()
    {
        return description;
    }
}
