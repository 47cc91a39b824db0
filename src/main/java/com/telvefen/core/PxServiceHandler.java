/*
 * Web command handler that lists every registered service with its status. The constructor refuses
 * the request unless an Authorization header is present and a service controller is stored under a
 * context attribute. onServiceEnum expands a per-service HTML template once for each service and
 * places the joined result into a page template.
 */
package com.telvefen.core;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.ServletContext;

public class PxServiceHandler extends PxCommandHandler
{
	protected PxService.Controller m_cController;

	public PxServiceHandler(ServletContext aContext,PxWebContext aWC,Connection aConn,PxImageSupport aImageSupport) throws Exception
	{
		super(aContext,aWC,aConn,aImageSupport);
		if(null==aWC.getRequest().getHeader("Authorization"))
		{
			throw new Exception("Service Administration requires authentication... which might not be configured correctly yet.");
		}
		m_cController=(PxService.Controller)aWC.getContextAttribute("com.telvefen.service.SCM");
		if(null==m_cController)
		{
			throw new Exception("Services are not enabled on this site - no SCM found");
		}
	}

	public void onCommand() throws Exception
	{
		onServiceEnum();
	}

	public void onServiceEnum() throws Exception
	{
		// Enumerate all known services...
		Vector vNames=m_cController.getServiceNames();
		int i;
		String pServiceInfo="";
		// The detail template is read once and expanded again for each service, after its name and
		// status metas are set.
		String pTemplate=PxUtility.readWholeFile(m_cMapper.mapPath("",lookupPageFile("ServiceDetail","ServiceDetail.htm")));
		for(i=0;i<vNames.size();i++)
		{
			String pName=(String)vNames.elementAt(i);
			PxService.Service svc=m_cController.getService(pName);
			if(null!=svc)
			{
				m_stringUtil.SetMeta("ServiceName",pName);
				String pStatus="";
				switch(svc.status())
				{
				case PxService.STAT_NEW:
					pStatus="New - not started";
					break;
				case PxService.STAT_STOPPED:
					pStatus="Stopped";
					break;
				case PxService.STAT_STOPPING:
					pStatus="Stopping";
					break;
				case PxService.STAT_RUNNING:
					pStatus="Running";
					break;
				case PxService.STAT_SUSPENDING:
					pStatus="Suspending";
					break;
				case PxService.STAT_SUSPENDED:
					pStatus="Suspended";
					break;
				// An unknown status code leaves the status text empty.
				default: break;
				}
				m_stringUtil.SetMeta("ServiceStatus",pStatus);
				pServiceInfo=pServiceInfo+m_stringUtil.ExpandString(pTemplate);
			}
		}
		m_stringUtil.SetMeta("Services",pServiceInfo);
		returnDocument(lookupPageFile("ServiceView","ServiceView.htm"));
	}
}
