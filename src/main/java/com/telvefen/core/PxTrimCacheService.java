package com.telvefen.core;

import java.util.Properties;

public final class PxTrimCacheService extends PxServiceBase
{
	protected PxImageSupport	m_cImageSupport;

	public PxTrimCacheService()
	{
	}

	public void init_service(String aPrefix,Properties aProps) throws Exception
	{
		// PxTrimCacheService requires an instance of the PxImageSupport
		// object
		m_cImageSupport=(PxImageSupport)m_controller.getAttribute("com.telvefen.PxImageSupport");
		if(null==m_cImageSupport)
		{
			throw new PxService.PxServiceException("PxImageSupport required but not found");
		}
		// PxTrimCacheService only uses ONE worker, and creates no
		// static data.
	}

	/**
	 * Any worker index but 0 fails init, so a numWorkers above 1 makes the service unusable.
	 */
	protected void init_worker(int iWorker,String aPrefix,Properties aProps,Properties aWorkerProps) throws Exception
	{
		if(0!=iWorker)
		{
			throw new PxService.PxServiceException("PxTrimCacheService supports only 1 worker");
		}
		log(PxUtility.LOG_LEVEL_INFO,"PxTrimCacheService: starting worker "+iWorker);
		// Fetch config parameters for this worker
		String strCacheSize=aProps.getProperty(PxUtility.concatNoThrow(aPrefix,"cacheSize"));
		// cacheSize is required; when it is missing or non-numeric, parseInt throws and init
		// fails.
		int iCacheSize=Integer.parseInt(strCacheSize);
		// Put config parameters out in the workerProps so that
		// work_available and do_work can find them
		aWorkerProps.put("CACHESIZE",new Integer(iCacheSize));
	}

	/**
	 * The trim runs here, once per allowed polling round; returning false ends the round, so
	 * do_work is never called.
	 */
	protected synchronized boolean work_available(Properties aWorkerProps)
	{
		Integer iCacheSize=(Integer)aWorkerProps.get("CACHESIZE");
		if(null==iCacheSize)
		{
			// no cache size configured - nothing to trim
		}
		else
		{
			int iFilesDeleted=m_cImageSupport.forceTrimCache(iCacheSize);
			if(0!=iFilesDeleted)
			{
				log(PxUtility.LOG_LEVEL_INFO,"PxTrimCacheService: trimmed cache to "+iCacheSize+"Mb, "+iFilesDeleted+" files deleted.");
			}
			else
			{
				log(PxUtility.LOG_LEVEL_INFO,"PxTrimCacheService: cache is already below "+iCacheSize+"Mb");
			}
		}
		// The trimming is done here, so do_work is never called
		return false;
	}

	protected void do_work(Properties aWorkerProps)
	{
	}
}
