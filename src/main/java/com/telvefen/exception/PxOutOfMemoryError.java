package com.telvefen.exception;

/**
 * OutOfMemoryError subclass whose constructor only passes its message to the parent.
 */
public class PxOutOfMemoryError extends OutOfMemoryError
{
    public PxOutOfMemoryError(String strInfo)
    {
        super(strInfo);
    }
}
