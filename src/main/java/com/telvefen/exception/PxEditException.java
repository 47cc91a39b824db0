package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxEditException extends PxNativeException
{
    public PxEditException(String strInfo)
    {
        super(strInfo);
    }
}
