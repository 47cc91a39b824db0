package com.telvefen.exception;

/**
 * PxNativeException subclass whose constructor only passes its message to the parent.
 */
public class PxJournalXMLException extends PxNativeException
{
    public PxJournalXMLException(String strInfo)
    {
        super(strInfo);
    }
}
