package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxStdException extends PxNativeException
{
    public PxStdException(String strInfo)
    {
        super(strInfo);
    }
}
