/*
 * Maps each key to all values set for it, in the order they were set; getProperty returns the
 * first value.
 */
package com.telvefen.core;

import java.util.Hashtable;

public class PxMultiProperties
{

protected Hashtable m_Hash;

/**
 * Returns the stored array itself, or null for an unknown key.
 */
public String[] getProperties(String key)
{
return (String[]) m_Hash.get(key);
}
@SuppressWarnings("unchecked")
public PxMultiProperties()
{
m_Hash = new Hashtable();
}
public String getProperty(String key)
{
String astrValues[] = (String[]) m_Hash.get(key);
if(null != astrValues)
	return astrValues[0];
else
	return null;
}
/**
 * Each repeat copies the values into an array one longer, so setting "a" then "b" under k stores
 * {"a","b"}.
 */
public void setProperty(String key, String val)
{
if(m_Hash.containsKey(key))
	{
	String astrOld[] = (String[]) m_Hash.get(key);
	String astrValues[] = new String[astrOld.length + 1];
	System.arraycopy(astrOld, 0, astrValues, 0, astrOld.length);
	astrValues[astrOld.length] = val;
	m_Hash.put(key, astrValues);
	}
else
	{
	String astrValues[] = new String[1];
	astrValues[0] = val;
	m_Hash.put(key, astrValues);
	}
}
}
