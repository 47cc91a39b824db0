/*
 * Sets up the shared upload handler that the upload command handlers delegate to. The constructor
 * first lets the site key object, when one is configured, run its enable check. It then reuses the
 * handler stored in the servlet context, or creates one from the configured class name and
 * arguments and stores it there. Each instance keeps that handler's upload properties for its
 * subclasses.
 */
package com.telvefen.core;

import com.telvefen.api.JPxUploadHandler;

import java.sql.Connection;
import java.util.Properties;

import javax.servlet.ServletContext;

public class PxUploadHandlerBase extends PxCommandHandler
{
	protected JPxUploadHandler m_cHandler;
	protected Properties m_cProps;

	public PxUploadHandlerBase(ServletContext           sc,
			   PxWebContext             con,
			   Connection               cDb,
			   PxImageSupport           cImageSupport)
		throws Exception
	{
		super(sc, con, cDb, cImageSupport);

		PxCrypto cKey = (PxCrypto)m_con.getAppPropertyObject("telvefen.site.key.binary");
		if ( null != cKey )
			cKey.CheckEnabled(2, 1);

		// the upload handler is created once and shared through the servlet context
		m_cHandler = (JPxUploadHandler)m_servContext.getAttribute("com.telvefen.JPxUploadHandler");

		if ( null == m_cHandler ) {
			String uploadHandlerClass = m_con.getAppProperty("telvefen.site.uploadHandlerClass");
			String uploadHandlerArgs  = m_con.getAppProperty("telvefen.site.uploadHandlerArgs");

			// Class.forName fails with an exception when the class property is missing or names no
			// loadable class, so construction stops instead of leaving the handler null.
			m_cHandler = (JPxUploadHandler)Class.forName(uploadHandlerClass).newInstance();
			m_cHandler.setContext(m_servContext,uploadHandlerArgs);
			m_servContext.setAttribute("com.telvefen.JPxUploadHandler", m_cHandler);
		}

		m_cProps = m_cHandler.GetUploadProperties();
	}	
}
