package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxSiteKeyException extends PxNativeException
{
    public PxSiteKeyException(String strInfo)
    {
        super(strInfo);
    }
}
