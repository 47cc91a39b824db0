package com.telvefen.core;

import com.telvefen.api.JPxUploadHandler;
import com.telvefen.api.JPxUploadHandler2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * This class provides an example of a handler class that will be used to
 * handle file uploads.
 */
public class PxDefaultUploadHandler implements JPxUploadHandler2
{
	/** Servlet context */
	protected ServletContext m_servContext;
	/** Upload and Engine properties */
	protected Properties m_cProps;

	/** The upload directory where we expect to see files */
	protected String m_strUploadDirName;

	/** The URL base where the user files can be accessed */
	protected String m_strBaseUrl;

	/** Whether this handler will overwrite existing files with the same name */
	protected boolean m_bOverwriteFiles;


	/**
	 * Initializes the handler class with the servlet context and the path of
	 * the upload properties file, and loads the upload properties.
	 *
	 * @param	srvContext				Server context
	 * @param	strPropFileName		Path to upload properties file
	 *
	 * @throws Exception Thrown if there is an error during set-up
	 */
	public void setContext(ServletContext srvContext, String strPropFileName)
			throws Exception
	{
		m_servContext = srvContext;

		if (null == strPropFileName)
		{
			throw new Exception("Invalid (null) initialization string");
		}

		/* Upload engine props file name, relative to current web app directory */
		String strRealFileName = m_servContext.getRealPath(strPropFileName);
		m_cProps = PxUtility.loadPropertiesFile(strRealFileName);

		/* Get some commonly used properties */

		/** Upload directory name */
		m_strUploadDirName = m_cProps.getProperty("UploadDirName");

		/** Base URL where the user files will be accessible in the future */
		m_strBaseUrl = m_cProps.getProperty("BaseUrl");
		// The default is a relative URL prefix, so HandleFileEx returns for example
		// "./bob/photo.jpg".
		if (null == m_strBaseUrl)
		{
			/* Relative to the current dir */
			m_strBaseUrl = "./";
		}

		m_bOverwriteFiles = false;
		String strOption = m_cProps.getProperty("OverwriteFiles");
		if (null != strOption && strOption.equalsIgnoreCase("YES"))
		{
			/* Overwrite existing files */
			m_bOverwriteFiles = true;
		}

		/* Loop through all property names; the values are not used */
		Enumeration<?> keys = m_cProps.propertyNames();
		while (keys.hasMoreElements())
		{
			String strTag = (String) keys.nextElement();
			m_cProps.getProperty(strTag);
		}
	}

	/**
	 * Returns Properties object containing Upload properties
	 *
	 * @return	Upload properties
	 *
	 * @throws Exception Thrown if there is an error loading properties
	 */
	public Properties GetUploadProperties() throws Exception
	{
		return m_cProps;
	}

    /**
	 * Validates the user name
	 *
	 * @param	strUserId		Unique user id (could be a name, or a number)
	 * @param	strSiteInfo Site information of the request (its PD parameter)
	 *
	 * @return true if the user name is valid, or false otherwise.
	 *
	 * @throws Exception Thrown if there is an error validating the user name
	 */
	public boolean IsValidUserId(String strUserId, String strSiteInfo) throws Exception
	{
		/* The UserDirPath field specifies the literal user directory. In this
		 * case, we can use this dir name to check if the user exist */
		String strRealDirName = null;
		String strUserBaseDir = null;
		String strParamName = "UserDirPath";
		String strTest = m_cProps.getProperty(strParamName);
		// UserDirPath is taken as a literal filesystem path. UserBaseDir is resolved through
		// getRealPath relative to the web app.
		if (null != strTest)
		{
			strRealDirName = strTest + "/" + strUserId;
			strUserBaseDir = strTest + "/";
		}
		else
		{
			/*
			 * UserDirPath was not defined, which implies that we should
			 * use the UserBaseDir to construct the name
			 */
			strParamName = "UserBaseDir";
			strTest = m_cProps.getProperty(strParamName);
			String strUserDirName = strTest + "/" + strUserId;

			strRealDirName = m_servContext.getRealPath(strUserDirName);
			strUserBaseDir = m_servContext.getRealPath(strTest + "/");
		}

		/* Create a dir object */
		File fUserDir = new File(strRealDirName);
		// The user is valid only if the directory exists and its canonical path lies under the
		// base directory. An id such as "../other" that resolves elsewhere is rejected.
		// String.valueOf turns a null base into "null" before the call.
		if (fUserDir.exists() == false || !isWithinDir(String.valueOf(strUserBaseDir), strRealDirName))
			return(false);

		/* The user's directory exists below the users' folder, so the user is valid */
		return(true);
	}

	/**
	 * Returns a new, unique upload id.
	 *
	 * @param	strUserId				Unique user id
	 * @param	strSiteInfo 		Site information of the request (its PD parameter)
   *
	 * @return the unique upload id
	 *
	 * @throws Exception Thrown if there is an error getting a new upload id
	 */
	public long GetUploadId(String strUserId, String strSiteInfo)
		throws Exception
	{
		/* The upload id is the current time with a random low byte */
		long lCurrentTimeMillis = System.currentTimeMillis();
		// Shifts the time left by 8 bits and puts a random value from 0 to 255 in the low byte.
		// For example, time 1000 gives an id from 256000 to 256255. Two calls in the same
		// millisecond differ only by chance.
		lCurrentTimeMillis = (lCurrentTimeMillis * (1 << 8));
		lCurrentTimeMillis +=
			(long) (java.lang.Math.random() * (1 << 8));

		return(lCurrentTimeMillis);
	}

	/**
	 * Returns a new generic file name, based on a user unique upload id.
	 *
	 * @param	lUploadId		 	Unique upload id
	 * @param	iFileId 			Order of this file in the upload set
	 * @param	strSiteInfo 		Site information of the request (its PD parameter)
	 *
	 * @return the upload file name
	 *
	 * @throws Exception Thrown if there is an error during file name creation
	 */
	public String GetUploadFileName(long lUploadId, int iFileId,
		String strSiteInfo)
		throws Exception
	{
		// For example, upload id 256000 and file 3 give "IMG_256000_3".
		return("IMG_" + lUploadId + "_" + iFileId);
	}

	/**
	 * Moves a file from the specified temporary location to the new
	 * location (i.e. the user's upload directory).  This function also
	 * validates that the file was properly uploaded, since it checks the file
	 * size.
	 *
	 * @param	strTempFileName		 File to be moved (i.e. the uploaded file)
	 * @param	lExpectedFileSize 	 File size as reported by the client (used for verification)
	 * @param	strUserId          Unique user id
	 * @param	strFileNameSuffix  File name suffix
	 * @param	lUploadId 			 Unique upload id (unique per upload iteration)
	 * @param	iFileOrder 			 File order within the upload set
	 * @param	strSiteInfo 		 Site information of the request (its PD parameter)
	 * @return the URL of the uploaded file, "-2" if the temp file doesn't exist,
	 *       or "-1" if its size doesn't match or no free file name was found
	 *
	 * @throws Exception Thrown if there is an error during file moving
	 */
	public String HandleFileEx(String strTempFileName, long lExpectedFileSize,
        String strUserId, String strFileNameSuffix, long lUploadId, int iFileOrder,
		String strSiteInfo) throws Exception
   {
		/* Get the file reported by the upload manager */
		String strTempFilePath = m_strUploadDirName + "/" + strTempFileName;
		File fTempFile = new File(strTempFilePath);

		/* Now, move this file into the final destination */
		/* First, determine the user's 'upload' area */
		String strParamName;

		String strRealDirName = null;
		String strUserBaseDir = null;
		strParamName = "UserDirPath";
		String strTest = m_cProps.getProperty(strParamName);
		if (null != strTest)
		{
			strRealDirName = strTest + "/" + strUserId;
			strUserBaseDir = strTest + "/";
		}
		else
		{
			/*
			 * UserDirPath was not defined, which implies that we should
			 * use the UserBaseDir to construct the name.
			 */
			strParamName = "UserBaseDir";
			strTest = m_cProps.getProperty(strParamName);
			String strUserDirName = strTest + "/" + strUserId;

			strRealDirName = m_servContext.getRealPath(strUserDirName);
			strUserBaseDir = m_servContext.getRealPath(strTest + "/");
		}

		/* Create final filename with suffix */
		String strTempFileNameSuffix = strFileNameSuffix;
		String strFileExtension = "";
		// Splits at the last dot: "photo.jpg" gives base "photo" and extension "jpg". Renamed
		// candidates are then "photo1.jpg" to "photo100.jpg". With no dot the extension is empty,
		// so candidates end in a dot, such as "photo1.".
		int iDotPos = strFileNameSuffix.lastIndexOf(".");
		if (-1 != iDotPos)
		{
			/* Split to base + extension */
			strTempFileNameSuffix = strFileNameSuffix.substring(0, iDotPos);
			strFileExtension =
					strFileNameSuffix.substring(iDotPos + 1, strFileNameSuffix.length());
		}

		/* First, check to see if a file with the same name already exists */
		final int iMaxCount = 100;
		int iCount = 0;

		/* Now, to the actual file moving */
		String strFinalFilePath = strRealDirName + "/" + strFileNameSuffix;
		while (true)
		{
			// Checked on every pass because each candidate name is built from the client's suffix.
			if (!isWithinDir(String.valueOf(strUserBaseDir), strFinalFilePath))
				throw new Exception("Invalid destination file path: " + strFinalFilePath);

			File fTest = new File(strFinalFilePath);
			// With overwrite on, the first candidate is always used.
			if (fTest.exists() == false || true == m_bOverwriteFiles)
			{
				/* Check the file size of the temp file to see if it is what we expected */
				if (fTempFile.exists() == false)
					return("-2");

				if (lExpectedFileSize != fTempFile.length())
					return("-1");

				/* Copy the temp file into the new location */
				FileInputStream cFilePlainIn = new FileInputStream(fTempFile);
				FileOutputStream cFilePlainOut = null;
				try
				{
					cFilePlainOut = new FileOutputStream(fTest);

					byte[] buffer = new byte[32 * 1024];

					int iBytesAvailable = cFilePlainIn.available();
					while (iBytesAvailable != 0)
					{
						/*
						 * The array can usually be read fully on each read request -
						 * with files larger than the array, we have to read and write
						 * in chunks
						 */
						int iBytesToRead = buffer.length;
						if (iBytesToRead > iBytesAvailable)
							iBytesToRead = iBytesAvailable;

						cFilePlainIn.read(buffer, 0, iBytesToRead);
						cFilePlainOut.write(buffer, 0, iBytesToRead);

						iBytesAvailable -= iBytesToRead;
					}
				}
				finally
				{
					cFilePlainIn.close();
					if (null != cFilePlainOut)
						cFilePlainOut.close();
				}

				/* Remove the temp file */
				fTempFile.delete();

				break;
			}

			/* Name already exists. Create a different one. */
			if (iCount == iMaxCount)
				return("-1");
			iCount++;

			strFileNameSuffix = strTempFileNameSuffix + Integer.toString(iCount) + "." +
					strFileExtension;
			strFinalFilePath = strRealDirName + "/" + strFileNameSuffix;
		}

        /* Return the uploaded file URL, relative to the base URL */
		String strUploadedFileUrl = m_strBaseUrl + strUserId + "/" + strFileNameSuffix;
		return(strUploadedFileUrl);
	}

	/**
	 * Signals the end of the upload session and builds the HTML status page.
	 *
	 * @param	strUserId 		Unique user id
	 * @param	iUploadedFileCount Number of uploaded files
	 * @param	pUploadedFileStatus Status of each uploaded file
	 * @param	strRedirectUrl  URL that the status page links on to, with a
	 *       		    time stamp parameter added
	 * @param	strSiteInfo 		Site information of the request (its PD parameter)
	 *
	 * @return the HTML status page
	 *
	 * @throws Exception Thrown if there is an error reading the status page
	 */
	public String EndHtmlUpload(String strUserId, int iUploadedFileCount,
		JPxUploadHandler.HtmlUploadStatus []pUploadedFileStatus, String strRedirectUrl, String strSiteInfo)
			throws Exception
	{
		/* Get the contents of the HTML status page */
		String strStatusPage = null;

		// The template is read from the web app root. Only the first occurrence of each
		// placeholder is replaced.
		String strStatusHtml = "HtmlUploadStatus.htm";

		String strStatusPageFileName = m_servContext.getRealPath(strStatusHtml);
		FileInputStream cFile = new FileInputStream(strStatusPageFileName);
		try
		{
			byte[] cHtml = new byte[cFile.available()];
			cFile.read(cHtml);
			strStatusPage = new String(cHtml);
		}
		finally
		{
			cFile.close();
		}

		/* Fill the status table with whatever strings user wants */
		String strStatusRows = "";
		for (int i = 0; i < iUploadedFileCount; i++)
		{
			/* A full row is "<TR><TD>[filename]</TD><TD>[status]</TD></TR>" */
			/* An unknown file has only the first table element, and a message
			   in the second element spanning the next three elements */

			/* Status codes: 1 uploaded, 2 bad file, 3 too small, 4 resized */
			if (pUploadedFileStatus[i].m_iStatus == JPxUploadHandler.HtmlUploadStatus.UPLOAD_INVALID)
			{
				strStatusRows += " <TR>\n" + "  <TD>" + PxUtility.XMLEscape(pUploadedFileStatus[i].m_strFileName) + "</TD>\n" +
					"  <TD COLSPAN=3>" + "Invalid image file" + "</TD>\n" + " </TR>\n";
			}
			else
			{
				/* Get the status string */
				String strStatus = "";
				// A status matching none of these values leaves an empty status cell.
				if (pUploadedFileStatus[i].m_iStatus == JPxUploadHandler.HtmlUploadStatus.UPLOAD_SUCCESS)
				{
					strStatus = "Successfully uploaded";
				}
				else if (pUploadedFileStatus[i].m_iStatus == JPxUploadHandler.HtmlUploadStatus.UPLOAD_TOO_SMALL)
				{
					strStatus = "Image file was too small";
				}
				else if (pUploadedFileStatus[i].m_iStatus == JPxUploadHandler.HtmlUploadStatus.UPLOAD_CONVERTED)
				{
					strStatus = "Image was resized or converted.";
				}

				strStatusRows += " <TR>\n" + "  <TD>" + PxUtility.XMLEscape(pUploadedFileStatus[i].m_strFileName) + "</TD>\n" +
						"  <TD>" + strStatus + "</TD>\n" +
						"  <TD>" + pUploadedFileStatus[i].m_strFileFormat + "</TD>\n" +
						"  <TD>" + pUploadedFileStatus[i].m_iPixelWidth + "x" +
						pUploadedFileStatus[i].m_iPixelHeight + "</TD>\n" +
						" </TR>\n";
			}
		}

		String strStatusTag = "***StatusTable***";
		int iSubstPos = strStatusPage.indexOf(strStatusTag);

		if (-1 != iSubstPos)
		{
			strStatusPage = strStatusPage.substring(0, iSubstPos) + strStatusRows +
							strStatusPage.substring(iSubstPos + strStatusTag.length());
		}

		/* Substitute the redirect parameters */
		String strRedirectTag = "***CSRedirect***";
		iSubstPos = strStatusPage.indexOf(strRedirectTag);

		if (-1 != iSubstPos)
		{
			// The current time is appended as a ts parameter, so each generated page links with a
			// distinct URL.
			strStatusPage = strStatusPage.substring(0, iSubstPos) + PxUtility.XMLEscape(strRedirectUrl) +
				"&ts=" + System.currentTimeMillis() + strStatusPage.substring(iSubstPos + strRedirectTag.length());
		}
		/* Done */
		return(strStatusPage);
	}

	/**
	 * Moves a file from the specified temporary location to the new
	 * location (i.e. the user's upload directory).  This function also
	 * validates that the file was properly uploaded, since it checks the file
	 * size.
	 *
	 * @param	strTempFileName		 File to be moved (i.e. the uploaded file)
	 * @param	lExpectedFileSize 	 File size as reported by the client (used for verification)
	 * @param	strUserId          Unique user id
	 * @param	strFileNameSuffix  File name suffix
	 * @param	lUploadId 			 Unique upload id (unique per upload iteration)
	 * @param	iFileOrder 			 File order within the upload set
	 * @param	strSiteInfo 		 Site information of the request (its PD parameter)
	 * @return -1 if the file size reported by the client doesn't match the
	 *       uploaded file or no free file name was found, -2 if the uploaded
	 *       file doesn't exist, otherwise 0.
	 * @throws Exception Thrown if there is an error during file moving
	 */
	public int HandleFile(String strTempFileName, long lExpectedFileSize,
        String strUserId, String strFileNameSuffix, long lUploadId, int iFileOrder,
		String strSiteInfo) throws Exception
	{
		String strResult = HandleFileEx(strTempFileName, lExpectedFileSize,
			strUserId, strFileNameSuffix, lUploadId, iFileOrder, strSiteInfo);

		// Only "-1" and "-2" map to codes. Any URL result becomes 0.
		if (0 == strResult.compareTo("-1"))
			return(-1);
		else if (0 == strResult.compareTo("-2"))
			return(-2);

		return(0);
	}

	/**
	 * Tells whether a path lies below the given directory.
	 */
	private static boolean isWithinDir(String strBaseDir, String strPath) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links before the comparison. The separator
		// added to the base stops "/users/bob" from matching "/users/bobby".
		String strBase = new File(strBaseDir).getCanonicalPath();
		String strTarget = new File(strPath).getCanonicalPath();
		if (!strBase.endsWith(File.separator))
			strBase += File.separator;
		return strTarget.startsWith(strBase);
	}

  /**
	 * Returns the upload dir name
	 *
	 * @return the upload dir name
	 */
	public String GetUploadDirName()
	{
		return m_strUploadDirName;
	}

}
