package com.telvefen.exception;

/**
 * PxLoaderException subclass whose constructor only passes its message to the parent.
 */
public class PxCOMImageFileLoaderException extends PxLoaderException
{
    public PxCOMImageFileLoaderException(String strInfo)
    {
        super(strInfo);
    }
}
