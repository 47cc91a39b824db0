package com.telvefen.exception;

/**
 * PxLoaderException subclass whose constructor only passes its message to the parent.
 */
public class PxHTTPImageLoaderException extends PxLoaderException
{
    public PxHTTPImageLoaderException(String strInfo)
    {
        super(strInfo);
    }
}
