package com.telvefen.api;

//-------------------------------------------------------------
// JPxImageFileLoader  
// 
// Interface to be implemented by an object used to download an
//   image file via HTTP to a local web server.  Multiple 
//   implementation classes can be written providing authentication
//   or other special features.
//
// This interface should be caching the returns from the 
//    GetImageFileFromURL and GetImageInfoFromURL methods.
//
//-------------------------------------------------------------
public interface JPxImageFileLoader 
{

    //--------------------------------------------------------
    // class ImageFile
    //--------------------------------------------------------
    public static class ImageFile 
    {
        //-----------------------------------------------
        // ImageFile()  
        //     Constructor for ImageFile (data object)
        //-----------------------------------------------
        public ImageFile()
        {
            // Contents did not come from cache until set otherwise
            bUsedCache = false;
        }
        
        //-----------------------------------------------
        // -- Member Variables --
        //-----------------------------------------------
        public byte []abyBuffer;  // Contents of image
        /**
         * Set to true only when the bytes were served from cache; the constructor starts it at
         * false.
         */
        public boolean bUsedCache; // If the contents came from cache
    }
    
    //------------------------------------------------------
    // class ImageFileInfo
    //------------------------------------------------------
    public static class ImageFileInfo 
    {
        //-----------------------------------------------
        // ImageFileInfo()  
        //     Constructor for ImageFileInfo (data object)
        //-----------------------------------------------
        public ImageFileInfo()
        {
            // Initialize the image size to unknown
            iWidth = 0;
            // A width or height of 0 means the size is still unknown, so callers must check for 0
            // before using either value as a divisor or scale.
            iHeight = 0;
        }
        
        //-----------------------------------------------
        // -- Member Variables --
        //-----------------------------------------------
        public int iWidth;
        public int iHeight;
    }
    
    //------------------------------------------------
    // Initialize
    //     This routine is called by the PxImageServer
    //     object which is using this class.  It should
    //     either read some properties from the passed
    //     in context or from local propreties in the
    //     same directory as the jar file used by this
    //     class.
    //
    // Inputs: strConfigDir  -> Configuration file directory
    //------------------------------------------------
    int Initialize(String strConfigDir)
            throws Exception;
    
    //------------------------------------------------
    // GetImageFileFromURL
    //   This method is in charge of downloading an image
    //   from an HTTP url
    //
    // Inputs: strHttpPrefix  -> Prefix of the http string
    //         strImageList   -> List of images to download 
    //                             (Piped if many in 1 request)
    //         iImageWidth    -> Image width
    //         iImageHeight   -> Image height
    //      
    //  Returns: ImageFile with the content of 1st file retrieved
    //------------------------------------------------
    ImageFile GetImageFileFromURL(String strHttpPrefix, 
            String strImageList, 
            int iImageWidth, int iImageHeight)
            throws Exception;
    //------------------------------------------------
    // GetImageInfoFromURL
    //   This method is in charge of downloading an image
    //   from an HTTP url and extracting the size of the
    //   image.
    //
    // Inputs: strHttpPrefix   -> Prefix of the http string
    //         strImageList    -> List of images to download 
    //                             (Piped if many in 1 request)
    //         
    //  Returns: ImageFileInfo with the results
    //------------------------------------------------
    ImageFileInfo GetImageInfoFromURL(String strHttpPrefix,
            String strImageList)
            throws Exception;
    //------------------------------------------------
    // IsValidURL
    //    This method is used by the image server to verify
    //    that an Url can be downloaded (access is allowed)
    //    after a cached image was not found.
    //
    // Inputs: strURL                 -> Url to download
    //         strPxUserId            -> Users primary Id 
    //         strPartnerId           -> Partner of the user
    //
    // Returns: true -> acccess is allowed
    //          false -> not allowed
    //------------------------------------------------
    boolean IsValidURL(String strURL, String strPxUserId,
                       String strPartnerId)
                       throws Exception;
}
