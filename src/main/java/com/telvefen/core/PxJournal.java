package com.telvefen.core;

public class PxJournal
{
static public native byte[] ParseJournalXML(String strJournalXML, PxImageSupport obj_handle) throws Exception;
static public native String MakeJournalXML(byte[] abyJournal, PxImageSupport obj_handle, boolean fForce);
};
