/*
 * Serves binary upload requests. onCommand reads the whole request body, lets the image support
 * parse it into a command name, its string arguments and a trailing data block, and dispatches to
 * onSendJournal or onUploadImage. A journal is stored on the matching session, and that session's
 * cached image is then dropped. An image is written under users/<user>/ with a free file name and
 * registered by its URL in the database. Each handler replies with plain text, where 0 means
 * success and a negative code carries a message.
 */
package com.telvefen.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

public class PxUploadServerHandler extends PxCommandHandler
{
	public PxUploadServerHandler(ServletContext           sc,
			PxWebContext             con,
			Connection               cDb,
			PxImageSupport           cImageSupport)
		throws Exception
	{
		super(sc, con, cDb, cImageSupport);
	}


	protected byte[] getBinaryRequest()
		throws Exception
	{
		
		// Collects the body in 32 KB reads until the end of the stream, so the result holds every
		// byte sent even when the content length is -1; the logged length is informational only.
		ServletRequest req = m_con.getRequest();

		byte[] dataBeingRead;
		int totalRead = 0;
		InputStream sis = req.getInputStream();
		int contentLength = req.getContentLength();
		m_con.log(PxUtility.LOG_LEVEL_DEBUG, "PxUploadServerHandler: receiving " +
			  "request of " + contentLength + " bytes.");
		ByteArrayOutputStream cData = new ByteArrayOutputStream();
		byte[] abyRead = new byte[ 32 * 1024 ];
		// read up to the end of the stream, as the length may be unknown (-1)
		int read;
		while ( (read = sis.read( abyRead, 0, abyRead.length )) >= 0 ) {
			cData.write( abyRead, 0, read );
			totalRead += read;
			m_con.log(PxUtility.LOG_LEVEL_DEBUG, "PxUploadServer: read " +
				  totalRead + " bytes.");
		}
		dataBeingRead = cData.toByteArray();
		sis.skip(sis.available());
		return dataBeingRead;

	}

	// $returns$ -- true if this command was handled, false if it wasn't
	// $error$ -- that throws an exception if a serious error occurred.
	public boolean onCommand()
		throws Exception
	{
		byte[] abyRequest = null; 

		// parse request
		Object[] apxtResult = m_cImageSupport.parseBinaryRequest( getBinaryRequest() );
		// The parsed array holds the command at index 0, its arguments from index 1, and the
		// payload bytes as its last element.
		String strCommand = (String) apxtResult[0];

		abyRequest = (byte[]) apxtResult[apxtResult.length-1];

		if ( strCommand.equalsIgnoreCase("SendJournal") ) {
			// get the params and call the handler
			String strSessionId = (String)apxtResult[1];
			onSendJournal(strSessionId, abyRequest);
		}
		else if ( strCommand.equalsIgnoreCase("UploadImage") ) {
			// get the params and call the handler
			String strUserId = (String)apxtResult[1];
			String strFileName = (String)apxtResult[2];
			onUploadImage(strUserId, strFileName, abyRequest);
                }
		else {
			// Unknown commands return false without writing a reply, so the caller can handle
			// them.
			return false;
		}

		return true;
	}

	
	public void onSendJournal(String strSessionId
				  ,byte[]  abyJournal
				  )
		throws Exception
	{
		String strResult = "-1 -- Unknown error";

		// look up the session by its ID
		PxSession cSession = PxSession.getSessionBySessionId(m_cDb,strSessionId);

		// Gives -2 when no session matches; the cache entry is dropped only after update succeeds,
		// so a failed save gives -3 and leaves the cache untouched.
		if ( null == cSession ) {
		    strResult = "-2 -- Can't Find Session";
		}
		else {
		    cSession.m_abyJournal = abyJournal;
		    try {
			cSession.update();
			m_cImageSupport.uncacheImage("sess:" + cSession.getId());
			strResult = "0";
		    }
		    catch ( java.sql.SQLException e ) {
			strResult = "-3 -- Cant Update Session";
		    }
		}

		m_con.printString(strResult);
		m_con.log(PxUtility.LOG_LEVEL_DEBUG, "PxUploadServerHandler.onSendJournal returning " +
			  strResult);
	}

	public void onUploadImage(String strUserId
				  ,String strFileName
				  ,byte[]  abyImage
				  )
		throws Exception
	{
		// Splits at the last period after the first character: photo.v2.jpg gives photo.v2 and
		// .jpg, while .profile or a name without a period keeps an empty extension.
		int nPeriodPos = strFileName.lastIndexOf(".");
		String strExt = "";
		String strNoExt = strFileName;
		if ( nPeriodPos > 0 ) {
			strNoExt = strFileName.substring(0, nPeriodPos);
			strExt = strFileName.substring(nPeriodPos, strFileName.length());
		}
		
		String strPath = "users/" + strUserId + "/";
		String strRealPath = getRealPath() + strPath;
		String strRealFullPath = strRealPath + strFileName;
		
		// find a file name that isn't taken yet
		long lngIncr = 1;
		File cFile = new File(strRealFullPath);
		while ( cFile.exists() ) {
			strRealFullPath = strRealPath + strNoExt + "-" + lngIncr + strExt;
			lngIncr++;
			cFile = new File(strRealFullPath);
		}
		
		String strResult = "";
		// By canonical path, the user folder must lie inside users/ and the file inside the user
		// folder; a user ID or file name that leads elsewhere gets -3, and nothing is written.
		if ( !isInsideFolder(new File(getRealPath() + "users/"), new File(strRealPath)) ||
		     !isInsideFolder(new File(strRealPath), cFile) ) {
			strResult = "-3 -- Invalid user ID or file name";
			m_con.printString(strResult);
			m_con.log(PxUtility.LOG_LEVEL_DEBUG, "PxUploadServerHandler.onUploadImage returning " +
				  strResult);
			return;
		}
		if ( PxUtility.saveBinaryFile(strRealFullPath,abyImage) ) {
			// The URL uses the chosen, possibly numbered, name; an existing image record with that
			// URL is reused, otherwise one is added, and a database failure there makes the reply
			// -1 even though the file is saved.
			String strUrl = m_strServerBaseUrl + strPath + cFile.getName();
				PxImage cImage = PxImage.getImageByURL(m_cDb, strUrl);

				strResult = "0";
			if ( null == cImage ) {
				try {
					cImage = PxImage.newImage(m_cDb, strUrl);
				}
				catch ( java.sql.SQLException e ) {
					strResult = "-1 -- unable to add image to database";
				}
			}
		}
		else {
			strResult = "-2 - Error in saveBinaryFile";
		}

		m_con.printString(strResult);
		m_con.log(PxUtility.LOG_LEVEL_DEBUG, "PxUploadServerHandler.onUploadImage returning " +
			  strResult);
	}

	/**
	 * Adds a trailing separator to the base so that a sibling such as users2 is not counted as
	 * inside users, and the base folder itself is not inside itself.
	 */
	private static boolean isInsideFolder(File cBase, File cFile)
		throws IOException
	{
		String strBase = cBase.getCanonicalPath();
		String strFile = cFile.getCanonicalPath();
		return strFile.startsWith(strBase + File.separator);
	}
}
