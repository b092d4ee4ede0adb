/*
 * Provides argument checks that fail fast with a NullPointerException naming the argument, and
 * returns the checked value so a call can be used inline in an assignment.
 */
package com.belbeno.contracts;

/**
 * Checks the arguments that callers hand in.
 */
public final class Contracts
{
    /**
     * Returns a value that must not be null.
     *
     * @param value
     *  The value to check.
     * @param name
     *  The name of the argument, used in the exception's message.
     * @return
     *  The value.
     * @throws NullPointerException
     *  if the value is null.
     */
    public static <T> T nonNullValue(final T value, final String name)
    {
        if (value == null)
        {
            throw new NullPointerException("The " + name + " must not be null.");
        }
        return value;
    }

    /**
     * The private constructor keeps this holder of static checks from being instantiated.
     */
    private Contracts()
    {
    }
}
