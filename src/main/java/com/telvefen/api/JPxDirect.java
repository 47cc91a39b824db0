/*
 * Declares the operations a caller drives on the image server: editing sessions that hold a
 * journal, rendering images and print pages, handling albums, calendars, cards and orders, reading
 * partner and site properties, and encrypting strings. A session or print page is named by the
 * String id that CreateSession or CreatePrintPage returns. The ByID render methods take that id
 * where their siblings take the image ref or page XML directly. Each Ex render method shares its
 * sibling's parameters but returns a RenderedImage, so the caller also gets the pixel dimensions.
 * Every method except ClearPrintPageCache declares throws Exception.
 */
package com.telvefen.api;

import java.awt.Color;

public interface JPxDirect
{
    /**
     * Result type of the Ex render methods, carrying the image bytes together with their width and
     * height.
     */
    public class RenderedImage
    {
        public int iWidth;
        public int iHeight;
        public byte[] abyImageData;
    }
    
    /**
     * Takes the partner id, the partner user id, an image ref and an initial journal in XML; the
     * returned id is the strSessionId that the other session methods take.
     */
    public String  CreateSession(String strPartnerId, String strPartnerUserId, String strImageRef, String strJournalXML)
                        throws Exception;
    
    public void  DeleteSession(String strSessionId) throws Exception;
    
    public void  UpdateSessionJournal(String strSessionId, String strJournalXML)
                        throws Exception;

    public String  GetSessionJournal(String strSessionId) throws Exception;

    /**
     * Differs from GetSessionJournal only by the bFullInfo flag.
     */
    public String  GetSessionJournalXML(String strSessionId, boolean bFullInfo)
                        throws Exception;

    /**
     * Keyed by image ref, whereas GetSessionModifiedTime takes a session id; both return the time
     * as a long.
     */
    public long  GetModifiedTime(String strImageRef) throws Exception;

    public long GetSessionModifiedTime(String strSessionId) throws Exception;

    /**
     * Binary form of the session journal; ParseJournalXML and MakeJournalXML convert between this
     * byte form and the XML form that UpdateSessionJournal takes.
     */
    public byte[] GetSessionJournalBin(String strSessionId) throws Exception;
    
    public void UpdateSessionJournalBin(String strSessionId, byte[] abyJournalBin)
                        throws Exception;
    
    public byte[] ParseJournalXML(String strJournalXML) throws Exception;
    
    public String MakeJournalXML(byte[] abyJournalBin) throws Exception;
        
    public String GetImageInfo(String strImageRef) throws Exception;
    
    /**
     * Renders a stored session at the requested size, format, quality and background. The
     * bKeepJournal flag is the one parameter that RenderImage lacks; RenderImage instead takes the
     * image ref and the journal XML directly.
     */
    public byte[]  RenderSessionByID(String strSessionId, int iImageWidth, int iImageHeight,
            String strImageFormat, int iImageQuality, Color cBackgroundColor, 
            boolean bKeepJournal, String strEditOptions)
			  throws Exception;

    public RenderedImage RenderSessionByIDEx(String strSessionId, int iImageWidth, int iImageHeight,
            String strImageFormat, int iImageQuality, Color cBackgroundColor, 
            boolean bKeepJournal, String strEditOptions)
			  throws Exception;
			  
    public byte[]  RenderImage(String strImageRef, String strJournalXML,
            int iImageWidth, int iImageHeight,
            String strImageFormat, int iImageQuality,
            Color cBackgroundColor, String strEditOptions)
			  throws Exception;
			  
    public RenderedImage RenderImageEx(String strImageRef, String strJournalXML,
            int iImageWidth, int iImageHeight,
            String strImageFormat, int iImageQuality,
            Color cBackgroundColor, String strEditOptions)
			  throws Exception;
			  
	/**
	 * Resolves a directory image from a style family, a file pattern and a default location.
	 * GetDirImage takes the same three and renders the result, with bAlphaOnly as its only flag.
	 */
	public String   GetDirImagePath(String strStyleFamily, String strFilePattern, String strDefaultLocation) 
	    				throws Exception;

	public byte[]  GetDirImage(String strStyleFamily, String strFilePattern, String strDefaultLocation,
			  int iImageWidth, int iImageHeight,
			  String strImageFormat, int iImageQuality,
			  Color cBackgroundColor, boolean bAlphaOnly)
			  throws Exception;

    public void  UncacheImage(String strImagePath) throws Exception;

	/**
	 * Creates a print page from a layout id and layout XML; the returned page id is what
	 * DeletePrintPage, UpdatePrintPage and the ByID render methods take.
	 */
	public String CreatePrintPage(String strLayoutId, String strLayoutXML)
	             throws Exception;
	
	public void DeletePrintPage(String strPageId) throws Exception;
	
	public void UpdatePrintPage(String strPageId, String strPageXML)
	            throws Exception;

	public String GetPrintPageXML(String strPageId) throws Exception;
	
	/**
	 * Returns the page as a String array rather than the single XML string that GetPrintPageXML
	 * gives.
	 */
	public String[] GetPrintPage(String strPageId) throws Exception;
	
	public String GetPrintLayoutXML(String strLayoutId) throws Exception;
			  
	public byte[] RenderPrintPageByID(String strPageId,
	            int iRenderWidth, int iRenderHeight,
	            String strFormat, int iQuality,
	            Color clrBackground, Color clrForeground,
	            Color clrSelectFrame, String strOverlay,
	            String strEditOptions)
	            throws Exception;

	/**
	 * Takes page XML in place of a page id and adds a trailing strOptions that RenderPrintPageByID
	 * does not have.
	 */
	public byte[] RenderPrintPage(String strPageXML,
	            int iRenderWidth, int iRenderHeight,
	            String strFormat, int iQuality,
	            Color clrBackground, Color clrForeground,
	            Color clrSelectFrame, String strOverlay,
	            String strEditOptions, String strOptions)
	            throws Exception;
			  
	/**
	 * The page size comes before the crop offsets and size, and in this method iFlags comes before
	 * strOptions; RenderCroppedPrintPage takes them in the other order.
	 */
	public byte[] RenderCroppedPrintPageByID(String strPageId,
	            int iUnscaledWidth, int iUnscaledHeight, int iXOffset, int iYOffset,
	            int iTargetWidth, int iTargetHeight,
	            String strFormat, int iQuality,
	            Color clrBackground, Color clrForeground,
	            Color clrSelectFrame, String strOverlay,
	            String strEditOptions, int iFlags,
	            String strOptions)
	            throws Exception;

	/**
	 * Besides the parameter order noted on RenderCroppedPrintPageByID, this method takes an extra
	 * trailing strUserOptions.
	 */
	public byte[] RenderCroppedPrintPage(String strPageXML,
	            int iUnscaledWidth, int iUnscaledHeight, int iXOffset, int iYOffset,
	            int iTargetWidth, int iTargetHeight,
	            String strFormat, int iQuality,
	            Color clrBackground, Color clrForeground,
	            Color clrSelectFrame, String strOverlay,
	            String strEditOptions, String strOptions,
	            int iFlags, String strUserOptions)
	            throws Exception;

	/**
	 * One of a pair of image-resolution queries: this one takes a stored page id, the other takes
	 * page XML, and both take an options string.
	 */
	public String GetPrintPageImageResByID(String strPageId,
	        String strOptions)
	 		  throws Exception;

	public String GetPrintPageImageRes(String strPageXML,
	        String strOptions)
			  throws Exception;

    /**
     * This is the only method here with no throws clause, so implementations cannot raise checked
     * exceptions from it.
     */
    public void ClearPrintPageCache(String strPageId);

	public String GetPartnerProperty(String strPartnerId,
	        String strPropertyName)
	        throws Exception;

	public String GetSiteProperty(String strPropertyName) throws Exception;

    /**
     * Maps a partner's external user id to a user id returned as a String, while the
     * Create...FromXML methods take the user id as an int.
     */
    public String GetPxUserId(String strPartnerId, String strExternalUserId)
	        throws Exception;

    public String CreateAlbumFromXML(int iUserId, String strXML, 
            int iPrintOptions, Object oExtraInfo)
            throws Exception;

    public String CreateCalendarFromXML(int iUserId, String strXML, Object oExtraInfo)
            throws Exception;

    public String CreateCardFromXML(int iUserId, String strXML, Object oExtraInfo)
            throws Exception;

    /**
     * Besides the album id and image server URL, also takes a quantity, the shipping state, zip
     * and country, and a flag to refresh fulfiller info.
     */
    public String GetAlbumStatus(String strAlbumId, String strImageServerURL,
            boolean bRefreshFulfillerInfo, int iQuantity,
            String strShipState, String strShipZip,
            String strShipCountry, Object oExtraInfo)
            throws Exception;

    public String GetOrderStatus(String strOrderId, String strPartnerOrderId,
                String strPartnerItemId, boolean bRefreshFulfillerInfo)
                throws Exception;

    public String GetAlbumInfoXML(String strAlbumId)
            throws Exception ;

    public String CopyAlbum(String strAlbumId, int iStatus)
            throws Exception;

    public void DeleteAlbum(String strAlbumId)
            throws Exception;
            
    public String DoAlbumFulfillment(String strAlbumOrderXML)
            throws Exception;

    /**
     * Two pairs of String-to-String methods: Encrypt with Decrypt, and the URL variant EncryptUrl
     * with DecryptUrl.
     */
    public String Encrypt(String strText) throws Exception;
    public String Decrypt(String strText) throws Exception;
    public String EncryptUrl(String strText) throws Exception;
    public String DecryptUrl(String strText) throws Exception;
    public String GetPreEditImageInfo(String strImageRef, String strJournalXML, 
                        int iWidth, int iHeight, 
                        String strEditOptions)
                        throws Exception;
                        
    public String GetRenderedImageInfo(String strImageRef, String strJournalXML, String strOptions)
    			throws Exception;

    public void release() throws Exception;
}
