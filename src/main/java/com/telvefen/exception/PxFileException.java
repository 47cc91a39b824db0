package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxFileException extends PxNativeException
{
    public PxFileException(String strInfo)
    {
        super(strInfo);
    }
}
