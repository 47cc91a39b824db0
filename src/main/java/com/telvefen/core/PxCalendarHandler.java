package com.telvefen.core;

import java.sql.Connection;

import javax.servlet.ServletContext;

//
//
// PxCalendarHandler
//
// Step through calendar creation for the specified partner user.
// All operations are the specified user (user id and partner code)
// The following commands are defined:
//
//   NewCalendar      Create a new or retrieve an existing calendar based
//                    on the calendar parameter passed to us.
//
//
//

public class PxCalendarHandler extends PxCommandHandler {


     /**
      * Built in the constructor with the site key from the telvefen.site.key.binary property.
      */
     protected PxDirect m_cDirect;

     
     // Initializing constructor
     
     public PxCalendarHandler( ServletContext cServletContext,
                               PxWebContext cWebContext,
                               Connection con,
                               PxImageSupport cImageSupport ) throws Exception {
        super( cServletContext, cWebContext, con, cImageSupport );
        // The cast throws if that property holds anything other than a PxCrypto.
        m_cDirect = new PxDirect( cImageSupport,
                                  con, (PxCrypto)cWebContext.getAppPropertyObject("telvefen.site.key.binary"), 
                                  cWebContext.getAppProperties() );
     }


     // One date note to go on a calendar page
     
     protected static class PxDateNote
     {
        public int    m_iYear;
        public int    m_iMonth;
        public int    m_iDate;
        public String m_strNote;
        
        protected PxDateNote( int iYear, int iMonth, int iDate, String strNote )
        {
           m_iYear = iYear;
           m_iMonth = iMonth;
           m_iDate = iDate;
           m_strNote = strNote;
        }
     }

    
     // It's time to step the user through the products to create a new calendar
    
     public void onNewCalendar() throws Exception {
    
        String        strUser;
        String        strPartner;
        String        strCalendar;
        String        strNextPage;
        String        strNewStatus;
        int           iUserID;
        
        // User id
        strUser = getStrParam( "User" );
        // Only null is rejected here; an empty user or partner passes.
        if( strUser == null ) {
          throw new Exception( "User id not specified." );
        }
  
        // Partner id
        strPartner = getStrParam( "Partner" );
        if( strPartner == null ) {
           throw new Exception( "Partner code not specified." );
        }
  
       // Calendar id
       strCalendar = getStrParam( "Calendar" );
       // The calendar may be omitted, in which case null is passed on, but an empty value is
       // rejected.
       if( strCalendar != null && strCalendar.equals( "" ) ) {
          throw new Exception( "Calendar not specified." );
       }
  
       // Next command
       if( getStrParam( "Next" ) == null ) {

          // Default new calendar status
          strNewStatus = "Edit";

       }

       // Get information about the user
       
       iUserID = Integer.parseInt( m_cDirect.GetPxUserId( strPartner, strUser ) );
       
       // Create/load the calendar page
       
       strNextPage = m_cDirect.CreateCalendarFromXML( iUserID, strCalendar, m_con.getLogger() );

       // The status is always 0. Failures throw instead, including a non-numeric user id from
       // GetPxUserId.
       m_con.printString( "NewCalendar=0," + strNextPage );

       
     } // onNewCalendar

          
}
