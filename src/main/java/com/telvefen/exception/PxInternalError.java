package com.telvefen.exception;

/**
 * An exception which denotes an internal non-recoverable error.
 *
 * @see java.lang.Error
 */
public class PxInternalError extends Error
{
    /**
     * Creates a new <tt>PxInternalError</tt> with the specified string as explanation.
     *
     * @param   strInfo   A <tt>String</tt> detailing the reason for the error.
     */
    public PxInternalError(String strInfo)
    {
        // Extends Error, so ordinary catch (Exception) blocks do not intercept it.
        super(strInfo);
    }
}
