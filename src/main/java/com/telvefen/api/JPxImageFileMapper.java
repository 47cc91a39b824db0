package com.telvefen.api;

//-------------------------------------------------------------
// JPxImageFileMapper  
// 
// Interface to be implemented by a java class which is called
//   by the TelveFen java API to map an image ref (input)
//   to a cannonical file name (output)
//
//-------------------------------------------------------------
public interface JPxImageFileMapper 
{

    //------------------------------------------------
    // GetCannonicalName
    //   This method is in charge of mapping the
    //   image ref to a cannonical image (disk) ref.
    //
    // Inputs: strImageRef  -> Image ref
    //      
    //  Returns: The Cannonical name of the image file
    //------------------------------------------------
    String GetCannonicalName(String strImageRef)
            throws Exception;
}
