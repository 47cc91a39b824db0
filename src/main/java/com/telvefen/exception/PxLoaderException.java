package com.telvefen.exception;

/**
 * Checked PxNativeException subclass that the loader exceptions in this package extend.
 */
public class PxLoaderException extends PxNativeException
{
    public PxLoaderException(String strInfo)
    {
        super(strInfo);
    }
}
