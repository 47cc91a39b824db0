package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxJNIException extends PxNativeException
{
    public PxJNIException(String strInfo)
    {
        super(strInfo);
    }
}
