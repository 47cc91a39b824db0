package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxImageDocumentException extends PxNativeException
{
    public PxImageDocumentException(String strInfo)
    {
        super(strInfo);
    }
}
