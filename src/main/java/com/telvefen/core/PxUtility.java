package com.telvefen.core;

import com.telvefen.exception.PxCryptoException;
import com.telvefen.exception.PxSiteKeyException;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;


//----------------------------------------------------------------------
// Purpose: Static and generic Utility functions
//----------------------------------------------------------------------

public class PxUtility 
{
    //------------------------------------------------------------------
    // Constants
	
    
    public static final int LOG_LEVEL_INFO =	0x0001;
    public static final int LOG_LEVEL_WARNING =	0x0002;
    public static final int LOG_LEVEL_ERROR =	0x0004;
    public static final int LOG_LEVEL_DEBUG =	0x0008;
    public static final int LOG_LEVEL_METRICS =	0x0010;


    /**
     * Builds a comma list in bit order, e.g. 0x0005 gives "info,error". Returns null when no known
     * bit is set.
     */
    public static String getNameForLogLevel( 
    		int nLogLevel )
    {
    	String strLogLevels = null;

		if ( 0 != ( nLogLevel & LOG_LEVEL_INFO )  )
			strLogLevels = concatDelim( strLogLevels, "info", "," );
		if ( 0 != ( nLogLevel & LOG_LEVEL_WARNING )  )
			strLogLevels = concatDelim( strLogLevels, "warning", "," );
		if ( 0 != ( nLogLevel & LOG_LEVEL_ERROR )  )
			strLogLevels = concatDelim( strLogLevels, "error", "," );
		if ( 0 != ( nLogLevel & LOG_LEVEL_DEBUG )  )
			strLogLevels = concatDelim( strLogLevels, "debug", "," );
		if ( 0 != ( nLogLevel & LOG_LEVEL_METRICS )  )
			strLogLevels = concatDelim( strLogLevels, "metrics", "," );

        return strLogLevels;
    }


    /**
     * Inverse of getNameForLogLevels. Unknown names are ignored, matching is case-insensitive, and
     * spaces around names are not trimmed, so "info, error" yields only INFO.
     */
    public static int getMaskForLogLevels( 
    		String sLogLevels )
    {
        int nMask = 0;

        if( null != sLogLevels )
        {
	        // Split the string by comma and test each substring
	        String[] sArray = PxUtility.splitString( sLogLevels, "," );
	        for( int i = 0; i < sArray.length; i++ )
	        {
	            if( sArray[i].equalsIgnoreCase("info") )
	                nMask |= LOG_LEVEL_INFO;
	            else if( sArray[i].equalsIgnoreCase("warning") )
	                nMask |= LOG_LEVEL_WARNING;
	            else if( sArray[i].equalsIgnoreCase("error") )
	                nMask |= LOG_LEVEL_ERROR;
	            else if( sArray[i].equalsIgnoreCase("debug") )
	                nMask |= LOG_LEVEL_DEBUG;
	            else if( sArray[i].equalsIgnoreCase("metrics") )
	                nMask |= LOG_LEVEL_METRICS;
	        }
        }          
        
        return nMask;
    }

    //------------------------------------------------------------------
    // parseMultipartFormData
    //      Correctly parses all of the multipurpose encoded values sent with the
    //      request into the PxWebContext.
    // Parameters:
    //      context - the context to parse the request form data into.
    //      
    // Returns: void
    // Exceptions:
    //		
    //------------------------------------------------------------------
    
	public static void parseMultipartFormData( PxWebContext context )
	throws Exception	
	{

		// createParser returning null means the request is not multipart, and nothing is copied.
		// Values overwrite any existing params with the same key.
		PxMultipartFormParser mpfp = PxMultipartFormParser.createParser( context.getRequest() );

		if( null != mpfp )
		{
		    HashMap map = mpfp.getParameters();

		    Iterator iter = map.keySet().iterator();

		    String key = null;
		    Object value = null;
		    while(  iter.hasNext() )
		    {
		        key = (String)iter.next();
		        value =  map.get( key );
		        context.setParam( key, value );
		    }
		}
	}
	

    //------------------------------------------------------------------
    // getCommand
    //      Retrieves the command sent along with a request. the command can
    //      be sent using either a "Cmd" argument, or through the "MfcISAPICommand"
    //		argument (for backwards compatability).
    //		
    // Parameters:
    //      context - The context for the request to pull the command from.
    //
    // Returns: String with the command of the request.
    // Exceptions:
    //		
    //------------------------------------------------------------------

    public static String getCommand( PxWebContext context )
    {
        // get the Cmd parameter if it exists
        Object objCmdVal = context.getParam( "Cmd" );

        String strCommand = ( null == objCmdVal ) ? "undefined" : objCmdVal.toString();

        // A literal "undefined" value in Cmd is treated the same as an absent one and falls
        // through to MfcISAPICommand. If both are absent, the default is "Login".
        if( strCommand.equalsIgnoreCase( "undefined" ) )
        {
            objCmdVal = context.getParam( "MfcISAPICommand" );
            strCommand = ( null == objCmdVal ) ? "undefined" : objCmdVal.toString();
        }

        if( strCommand.equalsIgnoreCase( "undefined" ) )
            strCommand = "Login";

        return strCommand;
    }


    //------------------------------------------------------------------
    // getFileSuffix
    //      returns the file suffix for a given file.  e.g. ".ssn".
    // Parameters:
    //      strFileName - the filename to return the suffix for.
    // Returns: The file's suffix, or "" if it doesn't have one.
    // Exceptions:
    //		
    //------------------------------------------------------------------

    public static String getFileSuffix( String strFileName )
    {
        // This is the last dot, so "a.b.JPG" gives ".jpg". A dot in a directory
        // part counts too: "dir.x/file" gives ".x/file".
        int nLastDot = strFileName.lastIndexOf( "." );

        if( nLastDot == -1 )
            return "";

        return strFileName.substring( nLastDot ).toLowerCase();
    }


    //------------------------------------------------------------------
    // isImageFile
    //      Indicates whether a filename passed in indicates an image file or not
    //      .jpg, .jpeg, .tif, .bmp, .png, .ssn
    // Parameters:
    //      strFileName - The filename to check against
    //
    // Returns: TRUE if the file is an image file.
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    public static boolean isImageFile( String strFileName )
    {
        String strSuffix = getFileSuffix( strFileName );
        if( !( strSuffix.equalsIgnoreCase( ".jpg" ) ||
                strSuffix.equalsIgnoreCase( ".jpeg" ) ||
                strSuffix.equalsIgnoreCase( ".tif" ) ||
                strSuffix.equalsIgnoreCase( ".bmp" ) ||
                strSuffix.equalsIgnoreCase( ".png" ) ||
                strSuffix.equalsIgnoreCase( ".ssn" ) ) )
            return false;
        else
            return true;
    }


    //------------------------------------------------------------------
    // getDirImageArray
    //      Get an array of the image files - the files that our jpg-handling
    //      client library would recognize - that are contained in a directory,
    //      possibly relative to a path name.  Subdirectories are recursed.
    // Parameters:
    //		strDir - the directory path to pull the image filenames from.
	//		strPathPrefix - a path prefix to prepend on to the image filenames
    //							returned in the array.
    //      
    // Returns: The array of strings with all of the image files found in a
    //			particular directory.
    // Exceptions:
    //		
    //------------------------------------------------------------------

    public static String[] getDirImageArray( String strDir, String strPathPrefix )
    throws Exception
    {
        File file_dir = new File( strDir );


        if( file_dir.isDirectory() == false )
            throw new Exception( "getDirImageList was passed non-directory: " + strDir );

        // list() returns null on an I/O error, which makes the loop throw.
        String as_files[] = file_dir.list();
        Vector v = new Vector();

        for( int i = 0; i < as_files.length; i++ )
        {
            if( isImageFile( as_files[i] ) )
                v.addElement( concatNoThrow( strPathPrefix, as_files[i] ) );
            else
            {
                // If this thing is a directory, recursively preprocess
                String strDirName = concatDelim( strDir, as_files[i], "/" );

                File file_child = new File( strDirName );
                if( file_child.isDirectory() )
                {
                    String strChildPathPrefix = strPathPrefix;
                    // An empty prefix becomes "./" for children, so top-level files appear without
                    // a prefix but nested ones appear as "./sub/x.jpg". Callers must not pass a
                    // null prefix, or equals throws here.
                    if( strChildPathPrefix.equals( "" ) )
                    {
                        strChildPathPrefix = "./";
                    }

                    // An empty delimiter makes this plain concatenation. For prefix "./" and
                    // directory "a", the result is "./a/".
                    String strChildPath = concatDelim( strChildPathPrefix, as_files[i] + "/", "" );
                    String[] as_childFiles = getDirImageArray( strDirName, strChildPath );

                    for( int j = 0; j < as_childFiles.length; ++j )
                    {
                        v.addElement( as_childFiles[j] );
                    }

                }
            }
        }
        String as_fileNames[] = new String[ v.size() ];
        as_fileNames = (String[]) v.toArray( new String[0] );
        return as_fileNames;
    }


    //------------------------------------------------------------------
    // getDirImageList
    //      Get a comma-delimited list of the image files - the files that our
    //      jpg-handling client - that are contained in a directory, possibly
    //      relative to a path name. Subdirectories are recursed.
	//
	//		The list is sorted in collation sequence order.
    // Parameters:
    //      strDir - the directory to retrieve the file list for.
    //      
    // Returns: Returns the Comma delimited list of Image files, using the
	//		method getDirImageArray.
    // Exceptions:
    //		
    //------------------------------------------------------------------

    public static String getDirImageList( String strDir )
    throws Exception
    {
        String as_fileNames[] = getDirImageArray( strDir, "" );

        // Sort the file names in our special collation order ignoring
        // case.  We want the numbered files in order.

        Collator collator = Collator.getInstance();
        // SECONDARY strength ignores case differences but keeps accent differences, so "A.jpg" and
        // "a.jpg" compare equal.
        collator.setStrength( Collator.SECONDARY );
        Arrays.sort( as_fileNames, collator );

        // Count is header field
        String strCount = Integer.toString( as_fileNames.length );

        String strFileNames = joinStrings( as_fileNames, "," );

        // The result is "count,name1,name2". For an empty directory it is just "0", because
        // joinStrings returns null there and concatDelim then drops the delimiter.
        return concatDelim( strCount, strFileNames, "," );
    }


    //------------------------------------------------------------------
    // isInternetExplorer
    //      Indicates whether the HttpServletRequest was from an Internet
    //      Explorer browser or not.
    // Parameters:
    //      request - the request object that was submitted to the server.
    //      
    //		void
    // Returns: True if the request was from IE, false otherwise.
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    public static boolean isInternetExplorer( HttpServletRequest request )
    {
        // A null request is treated as Internet Explorer. A request without a User-Agent header
        // is not.
        if( request == null )
            return true;

        String agent = request.getHeader( "User-Agent" );

        if( agent != null && agent.indexOf( "MSIE" ) != -1 )
            return true;
        else
            return false;
    }


    //------------------------------------------------------------------
    // readWholeFile
    //      Given the name of a file, return its contents as a string.
    // Parameters:
    //      strFileName - the name of the file to read into a string object.
    //      
    // Returns: String with the file's contents.
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    public static String readWholeFile( String strFileName )
    {
        String strContents = null;

        try( DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream( strFileName ) ) ) )
        {
            // The buffer is sized from the file length at this moment, cast to int. readFully
            // throws if the file shrinks, and that throw is swallowed, so this returns null. Bytes
            // are decoded with the platform default charset.
            byte abyTxt[] = new byte[ (int) (new File( strFileName )).length() ];
            in.readFully( abyTxt );
            strContents = new String( abyTxt );
        }
        catch( java.lang.Exception e )
        {}

        return strContents;
    }


    //------------------------------------------------------------------
    // copyFile
    //      Copy a file from the specified source to the specified destination
    // Parameters:
    //      strSrcFileName - the path and filename to copy the file from.
    //		strDstFileName - the path and filename to copy the file to.
    //      
    // Returns: void
    // Exceptions:
    //		IOException - if there is an error
    //------------------------------------------------------------------

    public static void copyFile( String strSrcFileName, String strDstFileName )
    throws java.io.IOException
    {
        // Don't copy a file onto itself
        if( strSrcFileName.equalsIgnoreCase( strDstFileName ) )
            return;

        // If this is a directory make one and we're done
        if( ( new File( strSrcFileName ) ).isDirectory() )
        {
            ( new File( strDstFileName ) ).mkdir();
            return;
        }

        // Open the input and output files; both are closed however the copy ends
        try( FileInputStream inStream = new FileInputStream( strSrcFileName );
             FileOutputStream outStream = new FileOutputStream( strDstFileName ) )
        {

            // The copy length is taken once from available(). For a FileInputStream this is normally
            // the remaining file size. The return value of read is ignored, so a short read would copy
            // stale buffer bytes.
            int nBytesLeft = inStream.available();
            byte[] abyMoveBuffer = new byte[32768];


            // Write the file's buffer to the new file
            while( 0 != nBytesLeft )
            {
                int nToRead = abyMoveBuffer.length;
                if( nToRead > nBytesLeft )
                    nToRead = nBytesLeft;

                inStream.read( abyMoveBuffer, 0, nToRead );
                outStream.write( abyMoveBuffer, 0, nToRead );
                nBytesLeft -= nToRead;
            }

        }
        return;
    }


    //------------------------------------------------------------------
    // deleteFileTree
    //      Delete the file tree that lives under the specified directory, plus
    //		the directory itself.
    // Parameters:
    //      fileDir - the directory to be deleted
    //
    // Returns: void
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    public static void deleteFileTree( File fileDir )
    {
        if( fileDir.exists() )
        {
            // listFiles returns null when the path is an existing plain file, so the loop would
            // throw NullPointerException. Failed deletes are ignored.
            File afiles[] = fileDir.listFiles();
            for( int i = 0; i < afiles.length; i++ )
            {
                if( afiles[i].isDirectory() )
                    deleteFileTree( afiles[i] );
                // Subdirectories are emptied recursively first, because a non-empty directory
                // cannot be deleted.
                afiles[i].delete();
            }
            fileDir.delete();
        }
    }


    //------------------------------------------------------------------
    // splitString
    //      Provided a string and a delimiter, split the string into an array of
    //		strings based on each occurrence of the delimiter.
    // Parameters:
    //      strStringToSplit - the string to split up
    //		strDelim - the delimiter to split the string by
    //		
    // Returns: String array of each new substring split out
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    public static String[] splitString( String strStringToSplit, String strDelim )
    {
        if( strStringToSplit != null && strDelim != null )
        {
            Vector vecStrings = new Vector();
            int i = 0;
            int nNextDelim;

            while( true )
            {
                nNextDelim = strStringToSplit.indexOf( strDelim );

                if( nNextDelim < 0 )
                    break;

                // Consecutive delimiters produce empty strings, but a trailing empty field is
                // dropped by the length check below. "a,,b," gives ["a","","b"], and "" gives an
                // empty array.
                vecStrings.addElement( strStringToSplit.substring( 0, nNextDelim ) );
                strStringToSplit = strStringToSplit.substring( nNextDelim + strDelim.length(),
                        strStringToSplit.length() );
            }

            if( strStringToSplit.length() > 0 )
                vecStrings.addElement( strStringToSplit );

            String[] as_subStrings = new String[ vecStrings.size() ];
            for( i = 0; i < as_subStrings.length; i++ )
                as_subStrings[i] = (String)vecStrings.elementAt( i );

            return as_subStrings;
        }
        else
            return null;
    }


    //------------------------------------------------------------------
    // splitStringToStringVector
    //      Provided a string and a delimiter, split the string into a Vector of
    //		strings based on each occurrence of the delimiter.
    // Parameters:
    //      strStringToSplit - the string to split up
    //		strDelim - the delimiter to split the string by
    //      void
    // Returns: A vector object with references to each string substring
    //		representing the original string split by the delimiter
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    public static Vector splitStringToStringVector( String strStringToSplit, String strDelim )
    {
        if( strStringToSplit != null && strDelim != null )
        {
        	Vector vecStrings = new Vector();
            int i = 0;
            int nNextDelim;

            while( true )
            {
                nNextDelim = strStringToSplit.indexOf( strDelim );

                // As in splitString, a leading delimiter or two delimiters in a row give an
                // empty field.
                if( nNextDelim < 0 )
                    break;

                vecStrings.addElement( strStringToSplit.substring( 0, nNextDelim ) );
                strStringToSplit = strStringToSplit.substring( nNextDelim + strDelim.length(),
                                                        strStringToSplit.length() );
            }

            if( strStringToSplit.length() > 0 )
                vecStrings.addElement( strStringToSplit );

            return vecStrings;
        }
        else
            return null;
    }


    //------------------------------------------------------------------
    // splitStringToIntVector
    //      Provided a string and a delimiter, split the string into a Vector of
    //		Integers based on each occurrence of the delimiter.
    // Parameters:
    //      strStringToSplit - the string to split up.
    //		strDelim - the delimiter to split the string by
    //      
    //      void
    // Returns: A vector object with references to each Integer object representing
    //		the original string split by the delimiter
    // Exceptions:
    //		NumberFormatException - if parseInt() generates an exception
    //------------------------------------------------------------------

    public static Vector splitStringToIntVector( String strStringToSplit, String strDelim )
    throws NumberFormatException
    {
        if( strStringToSplit != null && strDelim != null )
        {
        	Vector vecStrings = new Vector();
            int i = 0;
            int nNextDelim;

            while( true )
            {
                nNextDelim = strStringToSplit.indexOf( strDelim );

                // A delimiter at index 0 ends the splitting. The
                // rest of the string, delimiters included, is then passed to new Integer, which
                // throws NumberFormatException. For example, "1,,2" fails on ",2".
                if( nNextDelim <= 0 )
                    break;

                vecStrings.addElement( new Integer( strStringToSplit.substring( 0, nNextDelim ) ) );
                strStringToSplit = strStringToSplit.substring( nNextDelim + strDelim.length(),
                                                        strStringToSplit.length() );
            }

            if( strStringToSplit.length() > 0 )
                vecStrings.addElement( new Integer( strStringToSplit ) );

            return vecStrings;
        }
        else
            return null;
    }


    //------------------------------------------------------------------
    // listFromVector
    //      Return a string which represents the specified vector as a list.
    //      
    // Parameters:
    //      vec - the vector to convert to a string
    //		sep - the delimiter to separate each object in the vector
    //      
    // Returns: The string representing the list.
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    public static String listFromVector( Vector vec, String sep )
    {
        int i, len;

        len = vec.size();
        // An empty vector gives "". Elements must be non-null, or toString throws.
        String ret = new String();

        for( i = 0; i < len; i++ )
        {
            if( i != 0 )
                ret = ret + sep;
            ret = ret + vec.elementAt( i ).toString();
        }
        return ret;
    }


//	------------------------------------------------------------------
//	listFromIntVector
//		Return a string which represents the specified vector as a list.
//      
//	Parameters:
//		vec - the vector to convert to a string
//		sep - the delimiter to separate each object in the vector
//      
//	Returns: The string representing the list.
//	Exceptions:
//		void
//	------------------------------------------------------------------

    public static String listFromIntVector( Vector vec, String sep )
    {
        return listFromVector( vec, sep );
    }


//	------------------------------------------------------------------
//	propertiesFromQueryString
//		Extract the name / value pairs from a string (e.g. a query string)
//		and store them into a PxMultiProperties object.
//		
//	Parameters:
//    	sQueryString - the query string (assumed without leading '?' character)
//      strDelim - the delimiter to split the string by
//      
//		void
//	Returns: The built up properties from the parsed query string. The may be
//			 an empty set of properties if the there was an empty query string passed
//			 in
//	Exceptions:
//		Exception - if a field could not be split into a key-value pair
//
//	------------------------------------------------------------------

    public static PxMultiProperties propertiesFromQueryString( String sQueryString, String sFieldDelim )
    throws Exception
    {
        PxMultiProperties props = new PxMultiProperties();

        if( null != sQueryString )
        {
            // Returns null when sFieldDelim is null, which makes the loop below throw
            // NullPointerException.
            String[] parms = PxUtility.splitString( sQueryString, sFieldDelim );

            // Split the key-value pairs and store them into the properties
            //  e.g. (key=value)
            for( String sField : parms )
            {
                // Split the pairs, using the '=' delimiter
                String[] pair = PxUtility.splitString( sField, "=" );
                // "key" alone and "key=" both store an empty value. Text after a second '=' is
                // dropped, so "a=b=c" stores "b".
                props.setProperty( pair[0], pair.length > 1 ? pair[1] : "" );
            }
        }

        return props;
    }


    //------------------------------------------------------------------
    // isPathRef
    //      Indicates whether the given filename string is a path reference
    //      including a pathname character - ':', '/', '\'. Pathnames with no path
    //		references are ignored.
    // Parameters:
    //      strFileName - the filename to check for a pathname reference
    //      
    // Returns: True if the filename is a path reference otherwise false
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    public static boolean isPathRef( String strFileName )
    {
        // This byte is not internationalized.
        if( strFileName.indexOf( ":" ) >= 0 )
            return true;
        // Any ':' counts as well, so Windows drive letters and URLs are both treated as path
        // references.
        if( strFileName.indexOf( "/" ) >= 0 )
            return true;
        if( strFileName.indexOf( "\\" ) >= 0 )
            return true;
        return false;
    }


    //------------------------------------------------------------------
    // isSession
    //      Indicates whether the given filename indicates a session file or not.
    //      A session file is indicated with the ".ssn" suffix.
    // Parameters:
    //      strFileName - the file to check for the session indication
    //
    // Returns: TRUE if the file is a session file
    // Exceptions:
    //		void
    //------------------------------------------------------------------
    public static boolean isSession( String strFileName )
    {

        if( PxUtility.getFileSuffix( strFileName ).equalsIgnoreCase( ".ssn" ) )
            return true;

        return false;
    }


    //------------------------------------------------------------------
    // getSessionId
    //      Retrieves the session ID from the given session file.
    // Parameters:
    //      strFileName - the name of the session file to retrieve the session
    //		from.
    //		
    // Returns: The building session id string from the file.
    // Exceptions:
    //		IOException - if there is an exception reading the file.
    //------------------------------------------------------------------
    public static String getSessionId( String strFileName )
    throws IOException
    {
        String sessionId = "";
        BufferedReader inputStream = new BufferedReader( new FileReader( strFileName ) );
        // Only the first line is returned. It is null if the file is empty.
        sessionId = inputStream.readLine();
        inputStream.close();
        return sessionId;
    }


    //------------------------------------------------------------------
    // saveBinaryFile
    //      Saves the binary contents given to the specified file.
    // Parameters:
    //      strFileName - the file to save the contents to
	//		abyBinaryContents - the binary contents to save to the file
    //      
    // Returns: TRUE if the file was saved successfully
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    public static boolean saveBinaryFile( String strFileName, byte[] abyBinaryContents )
    {
        try
        {
            // An exception from write skips close, so the file handle stays open when false is
            // returned.
            FilterOutputStream dataOut = new DataOutputStream( new FileOutputStream( strFileName ) );

            dataOut.write( abyBinaryContents );

            dataOut.close();

            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }


    //------------------------------------------------------------------
    // logError
    //      Log the specified exception information to the development log.
    // Parameters:
    //  strDescription - a string with the description of the error
    //  thException - the exception object that was thrown that you wish to log
    //  spConnection - the connection to the telvefen database in which to log the
    //					the exception
    //  context - the servlet context to log the exception to
    //  
    //	Returns: The time the exception was logged to the database.
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    public static long logError( String strDescription, Throwable thException, Connection spConnection, ServletContext context )
    {
        long lExTime = System.currentTimeMillis();

        // The servlet log always receives the error, even when no connection is given.
        context.log( strDescription, thException );

        if( null == spConnection )
            return lExTime;

        try
        {
            PreparedStatement logExStmt = spConnection.prepareStatement( "insert into PxException (ExTime,ExWhat) values (?,?)" );
            try
            {
            	logExStmt.setLong( 1, lExTime );
            	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            	thException.printStackTrace( new PrintStream( bytes ) );
    		    String stackTrace = bytes.toString();

            	// The stored text is "serverIP,description", a newline, then the full stack trace.
            	logExStmt.setString( 2, 
            			PxLogEntry.sm_serverIP +
            			"," + strDescription + 
            			"\n" + 
            			stackTrace );

            	logExStmt.executeUpdate();
            }
            finally
            {
    		    logExStmt.close();
            }
    	}
		catch( java.sql.SQLException e)
		{
			context.log( "PxUtility: Caught a SQLException while trying to log an exception: " + e.toString() );
		};
        
        return lExTime;
    }


    //------------------------------------------------------------------
    // getColorString
    //      Given a color object, return a hex string that represents that color.
    // Parameters:
    //      clr - the color object to convert
    //		
   	//		void
    // Returns: The color as a hex string
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    public static String getColorString( Color clr )
    {
    	if( null == clr)
    		return null;
    	
        // Each channel is zero-padded to two hex digits, so Color(10,0,255) becomes "0a00ff".
        // Alpha is not included.
        String strRed = Integer.toHexString( clr.getRed() );
        while( strRed.length() < 2 )
            strRed = "0" + strRed;
        String strGreen = Integer.toHexString( clr.getGreen() );
        while( strGreen.length() < 2 )
            strGreen = "0" + strGreen;
        String strBlue = Integer.toHexString( clr.getBlue() );
        while( strBlue.length() < 2 )
            strBlue = "0" + strBlue;
        return strRed + strGreen + strBlue;
    }


    //------------------------------------------------------------------
    // getColor
    //      Given a string that comes from the telvefen Viewer or Server , return its corresponding
    //      color as a Color object. Strings from the Viewer may contain the 'FF'
    //      hex prefix. Strings from the Server will not contain the 'FF' prefix.
    // Parameters:
    //      strColor - the string representing a color in hex value.
    //		
   	//		void
    // Returns: The color object representing the color string passed in
    // Exceptions:
    //		void
    //------------------------------------------------------------------
    
    public static Color getColor( String strColor )
    {
        Color clrResult = null;

        try
        {
            if( ( strColor != null ) && ( strColor.compareTo( "" ) != 0 ) )
            {
                // Any length other than 8 is read from index 0. A string shorter than 6, or of 7
                // characters, throws StringIndexOutOfBoundsException, which is not caught here.
                // Bad hex digits return null.
                int nPrefix = 0;	/* 8 long assumes 'FF' prefix */
                if( strColor.length() == 8 )
                    nPrefix = 2;

                int nRed = Integer.parseInt( strColor.substring( nPrefix + 0, nPrefix + 2 ), 16 );
                int nGreen = Integer.parseInt( strColor.substring( nPrefix + 2, nPrefix + 4 ), 16 );
                int nBlue = Integer.parseInt( strColor.substring( nPrefix + 4, nPrefix + 6 ), 16 );

                clrResult = new Color( nRed, nGreen, nBlue );

            }
        }
        catch( NumberFormatException e )
        {}

        return clrResult;
    }


    public static interface Logger
    {
        public abstract void log( int nLevel, String strMessage );
        
        public abstract void log( int nLevel, String strMessage, Throwable thException );
    }

    public interface DBConnectionFactory
    {
        public abstract Connection getNewConnection()
        throws SQLException;
    }

    private static class DriverManagerFactory implements DBConnectionFactory
    {
        private String m_strConnection;
        private String m_strUser;
        private String m_strPass;

        public DriverManagerFactory( String strConnection, String user, String pass )
        {
            m_strConnection = strConnection;
            m_strUser = user;
            m_strPass = pass;
        }

        public Connection getNewConnection()
        throws SQLException
        {
            Connection con = DriverManager.getConnection( m_strConnection, m_strUser, m_strPass );
            return con;
        }
    }

    private static class DataSourceFactory implements DBConnectionFactory
    {
        private DataSource m_cSource;

        public DataSourceFactory( DataSource cSource )
        {
            m_cSource = cSource;
        }

        public Connection getNewConnection()
        throws SQLException
        {
            Connection con = m_cSource.getConnection();
            return con;
        }
    }

    static private DBConnectionFactory getDBConnectionFactoryFromPropertiesNoFile(
    		Properties props, String strPrefix )
    throws Exception
    {
        String dataSourceName = props.getProperty( concatNoThrow( strPrefix, "DataSourceName" ) );
        if( null != dataSourceName )
        {
            InitialContext c = new InitialContext();
            // A bare name such as "telvefen" is looked up as "java:comp/env/jdbc/telvefen". Any name
            // containing '/' is used as is.
            if( 0 > dataSourceName.indexOf( '/' ) )
                dataSourceName = "java:comp/env/jdbc/" + dataSourceName;
            DataSource source = (DataSource) c.lookup( dataSourceName );
            return new DataSourceFactory( source );
        }
        else
        {
            String strConnection = props.getProperty( concatNoThrow( strPrefix, "ConnectionString" ) );
            String strUser = props.getProperty( concatNoThrow( strPrefix, "DatabaseUserName" ) );
            String strPass = props.getProperty( concatNoThrow( strPrefix, "DatabaseUserPassword" ) );
            String className = props.getProperty( concatNoThrow( strPrefix, "JDBCDriverClass" ) );
            // Neither a data source nor a driver class configured means no factory, and null is
            // returned instead of an error.
            if( null != className )
            {
                if( null == strConnection )
                    throw new Exception( "A Database connection string was not specified" );

                // Loading the class lets an older JDBC driver register itself with DriverManager.
                Class.forName( className );

                return new DriverManagerFactory( strConnection, strUser, strPass );

            }
            else
                return null;
        }
    }

    static public DBConnectionFactory getDBConnectionFactoryFromPropsFile( 
    		String strPropertiesFileName )
    throws java.io.IOException, java.io.FileNotFoundException,
    java.sql.SQLException, java.lang.ClassNotFoundException,
    java.lang.Exception
    {
        Properties props = loadPropertiesFile( strPropertiesFileName );

        return getDBConnectionFactoryFromPropertiesNoFile( props, "" );
    }

    static public DBConnectionFactory getDBConnectionFactoryFromProperties( 
    		Properties props, String strPrefix,
    		FilenameMapper mapper )
    throws Exception
    {

        // A "properties" entry redirects everything to that file. The prefix is not applied to
        // keys read from it.
        String strPropertiesFile = props.getProperty( concatNoThrow( strPrefix, "properties" ) );
        if( null != strPropertiesFile )
            return getDBConnectionFactoryFromPropsFile(
            		mapper.mapFile( strPropertiesFile ) );

        return getDBConnectionFactoryFromPropertiesNoFile( props, strPrefix );
    }
    
   	//------------------------------------------------------------------
    // concatNoThrow
    //      Return a string built by concatenating the second string to the first.
    //      This method never throws an exception and returns null only if both
    //		strings passed in are null
    // Parameters:
    //      str1 - the first string to append to
	//		str2 - the second string to append to the first
   	//
    // Returns: The string built from str1+str2. If either string passed in is
    //		null, the other returned.
    // Exceptions:
    //		void
    //------------------------------------------------------------------

    static public String concatNoThrow( String str1, String str2 )
    {
        if( null == str1 )
            return str2;
        else if( null == str2 )
            return str1;
        else
            return str1 + str2;
    }
    
   	//------------------------------------------------------------------
    // concatDelim
    //		Return a string built by concatenating str1, the delimiter and str2.
    //		This method never throws an exception and returns null only
    //		if both strings passed in are null
    // Parameters:
    //		str1 - the first string to append to
    //		str2 - the second string to append to the first
    //		strDelim - the delimiter string to put between them
    //
	// Returns: The string built from str1+strDelim+str2. If either string passed in is
    //		null, the other returned.
    // Exceptions:
	//		void
	//------------------------------------------------------------------

    static public String concatDelim( String str1, String str2, String strDelim )
    {
        if( null == str1 )
            return str2;
        else if( null == str2 )
            return str1;
        else
            return str1 + strDelim + str2;
    }
   	//------------------------------------------------------------------
    // nonNullString
    //		Do a null check on the string and return the string if it exists otherwise
    //		return a zero-length string.
    // Parameters:
    //      str - the string to check for a null value
    //      
	// Returns: The string passed in or a zero-length string if the string is null
    // Exceptions:
	//		void
	//------------------------------------------------------------------

    static public String nonNullString( String str )
    {
        if( null != str )
            return str;
        else
            return "";
    }

   	//------------------------------------------------------------------
    // joinStrings
    //		Join the passed in array of strings into a single delimited string using
    //		the delimiter passed into the method. 
    // Parameters:
    //      String_array - the string array to join
    //		strDelim - the delimiter to put between each string
    //      
	// Returns: The joined string based on the string array passed in
    // Exceptions:
	//		void
	//------------------------------------------------------------------

    static public String joinStrings( String[] String_array, String strDelim )
    {
        String strJoin = null;

        // Null array elements are skipped by concatDelim without adding a delimiter. An empty
        // array returns null, not "".
        for( int i = 0; i < String_array.length; ++i )
        {
            strJoin = concatDelim( strJoin, String_array[i], strDelim );
        }

        return strJoin;
    }

   	//------------------------------------------------------------------
    // loadPropertiesFile
    //		Load the properties from the given file, then from the associated
    //		file that has an additional '.site' suffix, if it exists.
    //      The site file will overwrite settings in the regular file.
    // Parameters:
    //      strFileName - the property file to load and read from
    //      
	// Returns: The properties object from the properties defined in the appropriate property file
    // Exceptions:
	//		
	//------------------------------------------------------------------

	public static Properties loadPropertiesFile( String strFileName )
	throws java.io.IOException
	{
		Properties props = new Properties();

		FileInputStream fiServerInit = new FileInputStream( strFileName );

		try
		{
		    // The ".site" file is loaded second into the same object, so its keys win over the
		    // base file.
		    props.load( fiServerInit );
		}
		finally
		{
		    fiServerInit.close();
		}
		
		// The site file will overwrite settings in the regular file.
		String strSiteFileName = strFileName + ".site";
		File fileSiteServerInit = new File( strSiteFileName );
		if( fileSiteServerInit.exists() )
		{
			FileInputStream siteFiServerInit = new FileInputStream( fileSiteServerInit );
			try
			{
				props.load( siteFiServerInit );
			}
			finally
			{
				siteFiServerInit.close();
			}
		}
		
		return props;
	}
	
	//------------------------------------------------------------------
	// checkSiteKey
	//		Find the partner key from the given properties file.
	// Parameters:
	//      props - The properties object loaded from the properties file
	//		strPathPrefix - the path prefix passed to PxCrypto.Init
	//		logger - the logger to report to, may be null
	//
	// Returns: void
	// Exceptions:
	//		Throwable
	//      PxSiteKeyException
	//------------------------------------------------------------------
	protected static void checkSiteKey( Properties props, String strPathPrefix, Logger logger )
	throws Throwable
	{

		// A PxCrypto object already stored under this key means the check ran before, and it is
		// skipped entirely. PxCrypto.Init is not called again on that path.
		if( null != props.get("telvefen.site.key.binary") )
			return;
		
		PxCrypto.Init(strPathPrefix);
		
	    //
		// Before checking whether any certificates are expired
		// get the key to make sure we're good to go. 
		//

		String strSiteKeyFile = (String)props.getProperty( "telvefen.site.key.path" );
		String strSiteKey;
		if( null != strSiteKeyFile )
		{		
			if( null != logger )
				logger.log( LOG_LEVEL_DEBUG, "PxDispatcher: loading site key from file: "+ strSiteKeyFile);

			// readWholeFile returns null on any read failure, which is reported below as an empty
			// or missing file. The whole file content, including any trailing newline, is used as
			// the key.
			strSiteKey = readWholeFile( strSiteKeyFile );

			if( null == strSiteKey )
				throw new PxSiteKeyException( "Site key file " + strSiteKeyFile + " is empty or non-existant" );
		
			props.setProperty( "telvefen.site.key", strSiteKey );
			// Only this branch and the legacy branch store a key file's content back into
			// "telvefen.site.key". Later readers of the properties then see the key text, not the
			// path.
			props.put("telvefen.site.key.binary", new PxCrypto( strSiteKey ));
		}
		else
		{
			strSiteKey = (String)props.getProperty( "telvefen.site.key" );
			if( null == strSiteKey )
				throw new PxSiteKeyException( "No site key found" );

			if( null != logger )
				logger.log( LOG_LEVEL_DEBUG, "PxDispatcher: loading site key from properties" );
			
			try
			{
				if( null != logger )
					logger.log( LOG_LEVEL_DEBUG, "PxDispatcher: creating PxCrypto" );
				PxCrypto  crypt = new PxCrypto(strSiteKey);
				if( null != logger )
				{
					logger.log( LOG_LEVEL_DEBUG, "PxDispatcher: putting PxCrypto into props" );
				}
				props.put("telvefen.site.key.binary", crypt);
			}
			catch( PxCryptoException e )
			{
				// Is this a legacy properties file?
				boolean fLegacyFileRead=false;
				try
				{
					Properties props3 = new Properties( );
					// This stream is never closed.
					props3.load( new FileInputStream( strSiteKey ) );
					strSiteKey = (String)props3.getProperty( "telvefen.site.key" );
					if( null != strSiteKey )
					{
						if( null != logger )
							logger.log( LOG_LEVEL_DEBUG, "PxDispatcher: creating PxCrypto" );
						PxCrypto  crypt = new PxCrypto(strSiteKey);
						if( null != logger )
						{
							logger.log( LOG_LEVEL_DEBUG, "PxDispatcher: putting PxCrypto into props" );
						}
						props.put("telvefen.site.key.binary", crypt);
						
						//
						// Set the encryption key
						//
						if( null != logger )
							logger.log( LOG_LEVEL_DEBUG, "PxDispatcher: PxDBEntity.Init(crypt)" );
						// PxDBEntity.Init is called only on this legacy path, not on the file path
						// or the direct-key path above.
						PxDBEntity.Init(crypt, props.getProperty( "telvefen.site.security.encryptDB"));
						
						props.setProperty( "telvefen.site.key", strSiteKey );
						fLegacyFileRead = true;
					}
				}
				catch( Throwable t2 )
				{
				}
				if( !fLegacyFileRead )	
					throw new PxSiteKeyException( "Invalid site key" );
			}
		}

        //
		// Log the site information
		//

        PxCrypto crypt = (PxCrypto)props.get( "telvefen.site.key.binary" );
		if( null != logger )
		{
	        logger.log( LOG_LEVEL_INFO, "Site key registered to: " + crypt.GetPartnerCode() );
	        
			PxCrypto.Certificate[] certs = crypt.GetCertificates();
	        Date dateNow = new Date();
	        
	        // Are there any features still in evaluation mode
	        //
	        if( crypt.IsLegacyKey() )
	        {
	        	logger.log( LOG_LEVEL_WARNING, "Legacy Site key will expire on 9/30/2002" ); 
	        }
	        else if( 0 == certs.length )
	        {
				logger.log( LOG_LEVEL_WARNING, "No certificates found" );
	        }
	        else
	        {
	        	for( int i=0; i<certs.length; i++ )
	        	{
	        	    logger.log( LOG_LEVEL_INFO, "Site Certificate expiring " + certs[i].m_expires.toString() + " with type " + certs[i].m_certType + " and mask " + certs[i].m_certMask );
	        	    // An expired certificate is only logged at error level. Nothing is thrown, and
	        	    // without a logger none of these checks run.
	        	    if( certs[i].m_expires.before( dateNow ) )
	        	    	logger.log( LOG_LEVEL_ERROR, "Site Certificate has expired" );
	        	}
	        }
	        
	    }
	}

    public static String ReplaceStrings( String strSourceString, String strToBeReplaced, String strReplacement )
    {
    	String	strTemp = strSourceString;
    	int		iPos = 0;

    	// Replace all instances of strToBeReplaced with strReplacement
    	while( -1 != ( iPos = strTemp.indexOf( strToBeReplaced, iPos ) ) )
    	{
    		strTemp = strTemp.substring( 0, iPos ) + 
    				strReplacement + strTemp.substring( iPos + strToBeReplaced.length() );
    		// Moves the search past the inserted text so a replacement that contains the search
    		// string, or starts one, is not matched again.
    		iPos += strReplacement.length();
    	}
    	return strTemp;
    }

	public static String XMLEscape( String strSourceString )
	{
		
		String strRet = null;
		
		// "&" must be escaped first, because the later replacements insert '&' characters that
		// would otherwise be escaped a second time into "&amp;lt;" and the like.
		strRet = ReplaceStrings( strSourceString, "&", "&amp;" );
		strRet = ReplaceStrings( strRet, "<", "&lt;" );
		strRet = ReplaceStrings( strRet, ">", "&gt;" );
		strRet = ReplaceStrings( strRet, "\'", "&apos;" );
		strRet = ReplaceStrings( strRet, "\"", "&quot;" );
		
		return strRet;
	}
	
	public static String XMLUnEscape( String strSourceString )
	{
		
		String strRet = null;
		
		// "&amp;" is unescaped last, so text that was escaped twice decodes by only one level in
		// a single call: "&amp;lt;" becomes "&lt;".
		strRet = ReplaceStrings( strSourceString, "&lt;", "<" );
		strRet = ReplaceStrings( strRet, "&gt;", ">" );
		strRet = ReplaceStrings( strRet, "&apos;", "\'" );
		strRet = ReplaceStrings( strRet, "&quot;", "\"" );
		strRet = ReplaceStrings( strRet, "&amp;", "&" );
		
		return strRet;
	}
	
    public static interface FilenameMapper
    {
    	abstract public String mapFile( String strFilename );
    }
	
	// http make request (GET, POST)
	public static class HttpRequest
	{
		public String m_strRequestType;		//  GET, POST
		public String m_strRequestAcceptType;	// e.g., text/xml
		public String m_strRequestUrl;
		public String m_strRequestData;
		public int m_iResponseCode;
		public String m_strResponse;
		public byte[] m_abyResponse;
		public String m_strRespContentType;
		
		public HttpRequest( String strRequestUrl,
				String strRequestType,
				String strRequestAcceptType ) {
			m_strRequestType = strRequestType;
			m_strRequestAcceptType = strRequestAcceptType;
			m_strRequestUrl = strRequestUrl;
			m_strRequestData = "";
			if( m_strRequestType.equalsIgnoreCase("POST") ) {
				int iPos = strRequestUrl.indexOf( "&" );
				if( iPos != -1 ) {
					m_strRequestUrl = strRequestUrl.substring( 0, iPos );
					m_strRequestData = strRequestUrl.substring( iPos );
				}
			}
		}
		
		public void doRequest() throws Exception {

			// make HTTP Request
			URL url = new URL( m_strRequestUrl );
			HttpURLConnection urlconnect = (HttpURLConnection) url.openConnection();
			urlconnect.setRequestProperty("Accept", m_strRequestAcceptType);
			urlconnect.setRequestMethod( m_strRequestType );
			if( m_strRequestType.equalsIgnoreCase("POST") ) {
				urlconnect.setDoOutput( true );
			    urlconnect.connect();
			    BufferedWriter out = new BufferedWriter( new OutputStreamWriter( urlconnect.getOutputStream() ));
			    // The body is sent with a trailing CRLF, written with the platform default
			    // charset.
			    out.write( m_strRequestData + "\r\n" );
			    out.close();
			}
			else {
				urlconnect.setDoOutput( true );
				urlconnect.connect();
			}
			
			// read response into byte buffer
			InputStream in = urlconnect.getInputStream();
		    byte[] response = null;
			byte[] b = new byte[8192];
		    // The buffer grows by reallocating on every read, so the cost is quadratic in the
		    // response size. It stays null if the stream is empty.
		    for(;;) {
		        int n = in.read(b);
		        if (n == -1) break;
		        if (response == null) {
		            response = new byte[n];
		            System.arraycopy(b, 0, response, 0, n);
		        } else {
		            byte[] c = new byte[response.length + n];
		            System.arraycopy(response, 0, c, 0, response.length);
		            System.arraycopy(b, 0, c, response.length, n);
		            response = c;
		        }
		    }
		    in.close();
		    m_abyResponse = response;
			// The response code is read only after getInputStream has succeeded. For 4xx and 5xx
			// statuses getInputStream throws IOException first, so the m_ fields are not set for
			// those responses.
			m_iResponseCode = urlconnect.getResponseCode();
			m_strRespContentType = urlconnect.getContentType();
			
			// load m_strResponse string, media type is text/*
			m_strResponse = "";
			// The text form is filled only when the content type contains "text/". It is decoded
			// with the platform default charset, not the charset parameter of the response.
			if( m_strRespContentType != null && 
					m_strRespContentType.indexOf( "text/" ) != -1 &&
					m_abyResponse != null ) {
				m_strResponse = new String( m_abyResponse );
			}
			
		}
	}
}
