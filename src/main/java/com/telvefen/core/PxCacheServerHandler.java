package com.telvefen.core;

import java.sql.Connection;

import javax.servlet.ServletContext;

//
// PxCacheServerHandler
//
// Provide access to the Telvefen cache server.
//



public class PxCacheServerHandler extends PxCommandHandler {

     
     // Initializing constructor
     
     public PxCacheServerHandler( ServletContext cServletContext,
                                         PxWebContext cWebContext,
                                         Connection con,
                                         PxImageSupport cImageSupport ) throws Exception {
        // The shared state used below, m_con and m_cImageSupport, comes from PxCommandHandler.
        super( cServletContext, cWebContext, con, cImageSupport );
     }


     // Get the image requested by the image support
    
     public final void onGetImage() throws Exception {
    
        String        strSourceURL;
        int           nWidth;
        int           nHeight;
        String        strFmt;
        boolean       bOnlyIfPresent;
        boolean       bDownload;
        String        strContentInfo;
        // source image we're going to work with
        byte[]        cSourceImage;
        // the mime type for content
        String        strMimeType;

        // Process arguments
        
        strSourceURL = getStrParam( "URL" );
        // A width or height of 0 is rejected below.
        nWidth = getIntParam( "width" );
        nHeight = getIntParam( "height" );
        
        strFmt = getStrParam( "fmt" );
        // BXP is the default format. It is served as application/x-binary instead of going through
        // getContentType.
        if( null == strFmt )      
           strFmt = "BXP";
           
        // Any nonzero value sets these flags.
        bOnlyIfPresent = ( 0 != getIntParam( "exact" ) );
        bDownload = ( 0 != getIntParam( "force" ) );
        
        // Null is checked before length(), so a missing URL throws this exception rather than a
        // NullPointerException.
        if( 0 == nWidth ||
            0 == nHeight ||
            null == strSourceURL || 
            0 == strSourceURL.length() )
           throw new Exception( "Invalid parameter to CacheServerHandler onGetImage" );
           
        // CI is optional and is passed on as it is, null included.
        strContentInfo = getStrParam( "CI" );
        
        // Call the shared image support code to process this request.  This will return
        // to us a image buffer in the desired size.
        
        cSourceImage = m_cImageSupport.getCacheImage( strSourceURL, 
                                                      nWidth, 
                                                      nHeight, 
                                                      strFmt, 
                                                      bOnlyIfPresent,
                                                      bDownload,
                                                      strContentInfo, 
                                                      this );
        // A null buffer is the only failure signal, and the exception reports just the URL.
        if( cSourceImage != null )
        {
           // Log mime type
           if (strFmt.equals("BXP"))
              strMimeType = "application/x-binary";
           else
              strMimeType = getContentType(strFmt);
    
            m_con.log( PxUtility.LOG_LEVEL_DEBUG, "CacheServerHandlerstr.getImage: Returning mime type " + strMimeType );
            m_con.setContentType( strMimeType );
            
            // Return the image buffer to our caller
            m_con.returnArray( cSourceImage );
        }
        else
        {
           // An error occurred

           throw new Exception( "Error in onGetImage: " + "ImageURL=" + strSourceURL );
        }
    
   }   // onGetImage


   // Get the image information for the query image
  
   public final void onGetImageInfo() throws Exception {
  
      String        strSourceURL;
      String        strContentInfo;
      PxImageSupport.ImageInfo cInfo = new PxImageSupport.ImageInfo();
      int           iRC;
      String        strOutput;

      // Process arguments
      
      strSourceURL = getStrParam( "URL" );
      if( null == strSourceURL || 0 == strSourceURL.length() )
         throw new Exception( "Invalid parameter to CacheServerHandler onGetImageInfo" );

      strContentInfo = getStrParam( "CI" );

      // Call the shared image support code to process this request.  This will return
      // the information for us to process
      
      iRC = m_cImageSupport.getCacheImageInfo( strSourceURL, strContentInfo, this, cInfo );
      // A result of 0 means success. The reply is "width,height", for example "640,480".
      if( 0 == iRC )
      {
         // Return the width and height to the caller
         m_con.setContentType( "text/plain" );
         strOutput=""
            + cInfo.m_imageWidth
            + "," + cInfo.m_imageHeight;
            
         m_con.printString( strOutput );

      }
     else
     {
        // An error occurred

        throw new Exception( "Error in onGetImageInfo: " + "ImageURL=" + strSourceURL );
     }
  
 }   // onGetImageInfo


 // Check the specified image URL to see if it is a buffer from our site.
 // If so, we will return "1" in the resulting string.  Otherwise, we return
 // "0".
 
 public final void onCheckURL() throws Exception {
    
    String        strSourceURL;
    String        strPartner;
    String        strPartnerSecret;
    boolean       bSuccess;
    
    // Process arguments
    
    strSourceURL = getStrParam( "URL" );
    if( null == strSourceURL || 0 == strSourceURL.length() )
                 throw new Exception( "Invalid parameter to CacheServerHandler onCheckURL" );

    // P and U may be null; IsValidURL receives them as they are.
    strPartner = getStrParam( "P" );
    strPartnerSecret = getStrParam( "U" );

    // Call the shared image support code to process this request.
    bSuccess = m_cImageSupport.IsValidURL( strSourceURL, strPartner, strPartnerSecret );
    
    // Return the results to the caller
    m_con.setContentType( "text/plain" );

    // The reply is a single character: 1 for a match and 0 otherwise.
    if( bSuccess )
       m_con.printString( "1" );
    else
       m_con.printString( "0" );
 
 }   // onCheckURL


 // Store a single image in the image cache server.
 
 public final void onPutCacheImage() throws Exception {
    
    // The following parameters are supported:
    //    URL            URL to map to the specified image.
    //    full           Nonzero to store the full image.
    //    image.Content  Post parameter of image data to store.
    
    String        strURL;
    boolean       bFull;
    int           iRC;
    byte[] cImage;
    
    // Process arguments
    
    strURL = getStrParam( "URL" );
    bFull =  ( 0 != getIntParam( "full" ) );
    // The upload must arrive as a byte array under image.Content, or the cast throws.
    cImage = (byte[])m_con.getParam( "image.Content" );

    // Call the shared image support code to process this request.
    iRC = m_cImageSupport.putCacheImage( strURL, bFull, cImage );
    
    // Return the results to the caller
    m_con.setContentType( "text/plain" );
    // The return code is printed as decimal text; its meaning is left to putCacheImage.
    m_con.printString( "" + iRC );
 
 }   // onPutCacheImage


 // Remove all buffers mapped to the specified URL
 
 public final void onUncacheImage() throws Exception {
    
    String        strSourceURL;
    int           iRC;
    
    // Process arguments
    
    strSourceURL = getStrParam( "URL" );
    if( null == strSourceURL || 0 == strSourceURL.length() )
                 throw new Exception( "Invalid parameter to CacheServerHandler onGetImageInfo" );

    // Call the shared image support code to process this request.
    iRC = m_cImageSupport.uncacheImage( strSourceURL );
    
    // Return the results to the caller
    m_con.setContentType( "text/plain" );
    // The return code is passed back as decimal text.
    m_con.printString( "" + iRC );
 
 }   // onUncacheImage


}
