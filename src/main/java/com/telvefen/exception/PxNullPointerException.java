package com.telvefen.exception;

/**
 * A <tt>NullPointerException</tt> carrying a detail message.
 *
 * @see java.lang.NullPointerException
 */
public class PxNullPointerException extends NullPointerException
{
    /**
     * Creates a new <tt>PxNullPointerException</tt> with the message as detailed in the
     * supplied string.
     *
     * @param   strInfo     A <tt>String</tt> detailing the exceptional reason.
     */
    public PxNullPointerException(String strInfo)
    {
        // This is unchecked, so methods need not declare it, and catch blocks for
        // NullPointerException also receive it.
        super(strInfo);
    }
}
