/*
 * Static native conversions of an edit journal between XML text and bytes, each given a
 * PxImageSupport.
 */
package com.telvefen.core;

public class PxJournal
{
static public native byte[] ParseJournalXML(String strJournalXML, PxImageSupport cImageSupport) throws Exception;
static public native String MakeJournalXML(byte[] abyJournal, PxImageSupport cImageSupport, boolean fForce);
};
