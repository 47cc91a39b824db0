package com.telvefen.api;

//-------------------------------------------------------------
// JPxImageFileTimes  
// 
// Interface to be implemented by a java class which is called
//   by the TelveFen java API to query when the last time 
//   an image was added to the disk of the images server.
//
// This data is used by the web server (to invalidate the 
//   web cache).  It should give the time of the most recently
//   uploaded image.
//
//-------------------------------------------------------------
public interface JPxImageFileTimes 
{

    //------------------------------------------------
    // GetModifiedTime
    //   This method is in charge of letting the server
    //   know how current an image, group of images, or
    //   list of images is.
    //
    // Inputs: strImageRef  -> Image ref
    //      
    //  Returns: The last time an image was added to the server
    //------------------------------------------------
    long GetModifiedTime(String strImageRef);
}
