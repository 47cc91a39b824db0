/*
 * Thin Java wrapper over a native string-expansion object; m_pStrUtil holds the native handle.
 */
package com.telvefen.core;

import java.io.FileNotFoundException;

public class PxStringUtil
{
	private int m_pStrUtil;

	public PxStringUtil(String pDocRoot)
	{
		m_pStrUtil=0;
		nativeConstruct();
	}

	public void finalize()
	{
		// Releases the native object when this wrapper is garbage collected.
		nativeFinalize();
	}

	private final native void nativeConstruct();
	private final native void nativeFinalize();
	public native int SetMeta(String pName,String pValue);
	public native int SetListMeta(String pName,String pList,String pSep,boolean bRev);
	public native int DelMeta(String pName);
	public native String ExpandString(String pSrc);
	public native String ExpandFile(String pFileName,String pMimeType) throws FileNotFoundException;
}
