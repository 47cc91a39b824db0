package com.telvefen.core;

// Holds the server product version number.
public class PxServerVersion { 
   /**
    * The version sits between %% markers so it can be found within a text search.
    */
   protected final static String sm_strServerVersion =
      "%%Version: 2.0.26.1095%%";
}
