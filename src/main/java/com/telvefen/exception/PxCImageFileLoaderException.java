package com.telvefen.exception;

/**
 * PxLoaderException subclass whose constructor only passes its message to the parent.
 */
public class PxCImageFileLoaderException extends PxLoaderException
{
    public PxCImageFileLoaderException(String strInfo)
    {
        super(strInfo);
    }
}
