/*
 * Keeps named services in a map and acts as their controller and callback. It creates each service
 * by reflection, initialises it with itself as the callback, and registers it under its name.
 * Start, stop and join are passed on to every registered service. Loggers, the filename mapper and
 * a shared attribute map are exposed to services through the callback methods.
 */
package com.telvefen.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class PxServiceControlManager implements PxService.Controller,PxService.ControllerCallback
{
	HashMap m_services;
	HashMap m_attributes;
	PxUtility.Logger m_logger;
	PxUtility.FilenameMapper m_mapper;

	public PxServiceControlManager(PxUtility.Logger aLogger,PxUtility.FilenameMapper aMapper)
	{
		m_services=new HashMap();
		m_attributes=new HashMap();
		m_logger=aLogger;
		m_mapper=aMapper;
	}

	// ServiceController

	public void start() throws PxService.PxServiceException
	{
		Iterator i=m_services.values().iterator();
		while(i.hasNext())
		{
			PxService.Service svc=(PxService.Service)i.next();
			// Only services that have never been started are started, because a worker thread
			// cannot be started twice.
			if(PxService.STAT_NEW==svc.status()) // new - not started
			{
				svc.start();
			}
		}
	}

	public void stop() throws PxService.PxServiceException
	{
		Iterator i=m_services.values().iterator();
		while(i.hasNext())
		{
			PxService.Service svc=(PxService.Service)i.next();
			// If one service throws, for example one already stopped, the remaining services are
			// not visited.
			svc.stop();
		}
	}

	public void join() throws PxService.PxServiceException,InterruptedException
	{
		Iterator i=m_services.values().iterator();
		while(i.hasNext())
		{
			PxService.Service svc=(PxService.Service)i.next();
			svc.join();
		}
	}

	public void create(String pClass,String pName,String pPrefix,Properties pProps) throws ClassNotFoundException,InstantiationException,IllegalAccessException,ClassCastException,Exception
	{
		log(PxUtility.LOG_LEVEL_INFO,"PxServiceControlManager: Creating service "+pName);
		// The class must have a public no-argument constructor and implement both Service and
		// ServiceInit, or the cast throws.
		Object oService=Class.forName(pClass).newInstance();
		PxService.ServiceInit siInit=(PxService.ServiceInit)oService;
		PxService.Service svc=(PxService.Service)oService;
		siInit.init(this,pName,pPrefix,pProps);
		// The service is registered only after init succeeds; an existing name is replaced in the
		// map.
		m_services.put(pName,svc);
	}

	public void destroy(String pName) throws PxService.PxServiceException
	{
		log(PxUtility.LOG_LEVEL_INFO,"PxServiceControlManager: Destroying service "+pName);
		PxService.Service svc=getService(pName);
		// The service is removed before it is stopped, so it is gone from the map even if stop
		// throws.
		m_services.remove(pName);
		svc.stop();
	}

	public Vector getServiceNames()
	{
		Vector vNames=new Vector();
		Iterator i=m_services.keySet().iterator();
		while(i.hasNext())
		{
			vNames.addElement(i.next());
		}
		return vNames;
	}

	public PxService.Service getService(String pServiceName) throws PxService.PxServiceException
	{
		if(!m_services.containsKey(pServiceName))
		{
			throw new PxService.PxServiceException("No service named "+pServiceName+" was found");
		}

		return (PxService.Service)m_services.get(pServiceName);
	}

	// ServiceControllerCallback

	public String mapFile(String aFile)
	{
		return m_mapper.mapFile(aFile);
	}

	public void log(int logType,String logMsg)
	{
		m_logger.log(logType,logMsg);
	}

	public void log(int logType,String logMsg,Throwable e)
	{
		m_logger.log(logType,logMsg,e);
	}

	public void setAttribute(String pName,Object pObject)
	{
		m_attributes.put(pName,pObject);
	}

	public Object getAttribute(String pName)
	{
		return m_attributes.get(pName);
	}

	public PxUtility.Logger getLogger()
	{
		return m_logger;
	}
}
