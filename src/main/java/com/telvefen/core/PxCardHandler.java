package com.telvefen.core;

import java.sql.Connection;

import javax.servlet.ServletContext;

//
//
// PxCardHandler
//
// Step through card creation for the specified partner user.
// All operations are the specified user (user id and partner code)
// The following commands are defined:
//
//   NewCard       Create a new or retrieve an existing card based
//                 on the card parameter passed to us.
//
//
//

public class PxCardHandler extends PxCommandHandler {


     /**
      * Constructed the same way as in PxCalendarHandler, keyed by telvefen.site.key.binary.
      */
     protected PxDirect m_cDirect;

     
     // Initializing constructor
     
     public PxCardHandler( ServletContext cServletContext,
                               PxWebContext cWebContext,
                               Connection con,
                               PxImageSupport cImageSupport ) throws Exception {
        super( cServletContext, cWebContext, con, cImageSupport );
        m_cDirect = new PxDirect( cImageSupport,
                                  con, (PxCrypto)cWebContext.getAppPropertyObject("telvefen.site.key.binary"), 
                                  cWebContext.getAppProperties() );
      }

    
     // It's time to step the user through the products to create a new card
    
     public void onNewCard() throws Exception {
    
        String        strUser;
        String        strPartner;
        String        strCard;
        String        strNextPage;
        String        strNewStatus;
        int           iUserID;
        
        // User id
        strUser = getStrParam( "User" );
        // User and Partner must be present, but empty strings are accepted.
        if( strUser == null ) {
          throw new Exception( "User id not specified." );
        }
  
        // Partner id
        strPartner = getStrParam( "Partner" );
        if( strPartner == null ) {
           throw new Exception( "Partner code not specified." );
        }
  
       // Card id
       strCard = getStrParam( "Card" );
       // An omitted card is passed on as null; only an empty value is rejected.
       if( strCard != null && strCard.equals( "" ) ) {
          throw new Exception( "Card not specified." );
       }
  
       // Next command
       if( getStrParam( "Next" ) == null ) {

          // Default new card status
          strNewStatus = "Edit";

       }

       // Get information about the user
       
       iUserID = Integer.parseInt( m_cDirect.GetPxUserId( strPartner, strUser ) );
       
       // Create/load the card
       
       strNextPage = m_cDirect.CreateCardFromXML( iUserID, strCard, m_con.getLogger() );

       // Always reports 0, because every failure above is signalled by an exception.
       m_con.printString( "NewCard=0," + strNextPage );

       
     } // onNewCard

          
}
