package com.telvefen.exception;

/**
 * Checked exception that the other exceptions here extend, directly or through PxLoaderException.
 */
public class PxNativeException extends Exception
{
    public PxNativeException(String strInfo)
    {
        super(strInfo);
    }
}
