package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxImageException extends PxNativeException
{
    public PxImageException(String strInfo)
    {
        super(strInfo);
    }
}
