package com.telvefen.exception;

/**
 * PxLoaderException subclass whose constructor only passes its message to the parent.
 */
public class PxJavaImageFileLoaderException extends PxLoaderException
{
    public PxJavaImageFileLoaderException(String strInfo)
    {
        super(strInfo);
    }
}
