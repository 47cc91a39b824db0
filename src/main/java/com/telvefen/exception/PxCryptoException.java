package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxCryptoException extends PxNativeException
{
    public PxCryptoException(String strInfo)
    {
        super(strInfo);
    }
}
