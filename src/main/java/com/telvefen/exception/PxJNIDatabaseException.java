package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxJNIDatabaseException extends PxNativeException
{
    public PxJNIDatabaseException(String strInfo)
    {
        super(strInfo);
    }
}
