package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxKeepsakeException extends PxNativeException
{
    public PxKeepsakeException(String strInfo)
    {
        super(strInfo);
    }
}
