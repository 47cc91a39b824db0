package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxUnhandledException extends PxNativeException
{
    public PxUnhandledException(String strInfo)
    {
        super(strInfo);
    }
}
