package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxCacheException extends PxNativeException
{
    public PxCacheException(String strInfo)
    {
        super(strInfo);
    }
}
