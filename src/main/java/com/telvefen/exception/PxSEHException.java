package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxSEHException extends PxNativeException
{
    public PxSEHException(String strInfo)
    {
        super(strInfo);
    }
}
